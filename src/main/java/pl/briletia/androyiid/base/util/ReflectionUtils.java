package pl.briletia.androyiid.base.util;

import pl.briletia.androyiid.base.Model;

/**
 * Type checks used when model fields are read and written.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * A model-typed field stores the related row's Id.
     */
    public static boolean isModel(Class<?> type) {
        return isSubclassOf(type, Model.class);
    }

    /**
     * True when type is superType or extends/implements it.
     */
    public static boolean isSubclassOf(Class<?> type, Class<?> superType) {
        return type != null && superType.isAssignableFrom(type);
    }
}

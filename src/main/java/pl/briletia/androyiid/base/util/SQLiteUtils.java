package pl.briletia.androyiid.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * SQLite column types of the field types a model can store.
 */
public final class SQLiteUtils {
    public enum SQLiteType {
        INTEGER, REAL, TEXT, BLOB
    }

    /**
     * Field type to column type. Booleans and chars are stored as INTEGER and TEXT. Types missing
     * here get no column.
     */
    public static final Map<Class<?>, SQLiteType> TYPE_MAP = new HashMap<Class<?>, SQLiteType>();

    static {
        TYPE_MAP.put(byte.class, SQLiteType.INTEGER);
        TYPE_MAP.put(Byte.class, SQLiteType.INTEGER);
        TYPE_MAP.put(short.class, SQLiteType.INTEGER);
        TYPE_MAP.put(Short.class, SQLiteType.INTEGER);
        TYPE_MAP.put(int.class, SQLiteType.INTEGER);
        TYPE_MAP.put(Integer.class, SQLiteType.INTEGER);
        TYPE_MAP.put(long.class, SQLiteType.INTEGER);
        TYPE_MAP.put(Long.class, SQLiteType.INTEGER);
        TYPE_MAP.put(float.class, SQLiteType.REAL);
        TYPE_MAP.put(Float.class, SQLiteType.REAL);
        TYPE_MAP.put(double.class, SQLiteType.REAL);
        TYPE_MAP.put(Double.class, SQLiteType.REAL);
        TYPE_MAP.put(boolean.class, SQLiteType.INTEGER);
        TYPE_MAP.put(Boolean.class, SQLiteType.INTEGER);
        TYPE_MAP.put(char.class, SQLiteType.TEXT);
        TYPE_MAP.put(Character.class, SQLiteType.TEXT);
        TYPE_MAP.put(String.class, SQLiteType.TEXT);
        TYPE_MAP.put(byte[].class, SQLiteType.BLOB);
    }

    private SQLiteUtils() {
    }

    /**
     * Adds the type of a model-typed field (stored as the related row's Id) or of an enum field
     * (stored by name) to TYPE_MAP, so its column is created and migrated like the others.
     */
    public static void mapFieldType(Class<?> type) {
        if (!TYPE_MAP.containsKey(type)) {
            if (ReflectionUtils.isModel(type)) {
                TYPE_MAP.put(type, SQLiteType.INTEGER);
            } else if (ReflectionUtils.isSubclassOf(type, Enum.class)) {
                TYPE_MAP.put(type, SQLiteType.TEXT);
            }
        }
    }
}

package pl.briletia.androyiid.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column definition annotation. Marks a model field stored in the model's table.
 * <pre>
 * <code>
 * &#064;Column(name = "nombre")
 * public String nombre;
 * </code>
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * The SQL column name of the field.
     */
    public String name();
}

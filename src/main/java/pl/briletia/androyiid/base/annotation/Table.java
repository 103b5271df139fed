package pl.briletia.androyiid.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table definition annotation. Used to explicitly declare table name for a Model.
 * <pre>
 * <code>
 * &#064;Table(name = "Items")
 * public class Item extends BaseDbModel {
 *    // This model will be saved in "Items" table.
 * }
 * </code>
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	/**
	 * The SQL table name for the model. RUNTIME retention keeps it readable by reflection while
	 * the app runs.
	 */
	public String name();
}

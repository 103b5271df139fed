/*
 * Converts values between a model field's Java type and the type stored in the database.
 */
package pl.briletia.androyiid.base.serializer;

public abstract class TypeSerializer {
	public abstract Class<?> getDeserializedType();
	public abstract Class<?> getSerializedType();
	public abstract Object deserialize(Object data);
	public abstract Object serialize(Object data);
}

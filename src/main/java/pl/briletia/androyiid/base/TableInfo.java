package pl.briletia.androyiid.base;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import pl.briletia.androyiid.base.annotation.Column;
import pl.briletia.androyiid.base.annotation.Table;
import pl.briletia.androyiid.base.util.SQLiteUtils;

/**
 * Table name and @Column fields of a model class. Built once per class by Cache.getTableInfo().
 */
public class TableInfo {
    private final String mTableName;
    private final LinkedHashMap<Field, String> mColumnNames = new LinkedHashMap<Field, String>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = (table != null) ? table.name() : type.getSimpleName();

        // Superclass fields come first, so Model's Id leads the column list.
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    mColumnNames.put(field, column.name());
                    SQLiteUtils.mapFieldType(field.getType());
                }
            }
        }
    }

    /**
     * @return the @Column fields of the class and its superclasses, Model.mId included
     */
    public Collection<Field> getFields() {
        return mColumnNames.keySet();
    }

    /**
     * @return the field's @Column name
     */
    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }

    /**
     * @return the @Table name, or the simple class name without one
     */
    public String getTableName() {
        return mTableName;
    }
}

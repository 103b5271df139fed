/*
 * Caches, per model class, a map from each @Column name to the reflected Field that carries it.
 * Either public getter builds the map on its first request from the fields listed by
 * Cache.getTableInfo(cls) and stores it in a static HashMap keyed by class name, so later calls
 * reuse it for as long as the class stays loaded.
 */
package pl.briletia.androyiid;

import java.lang.reflect.Field;
import java.util.HashMap;

import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.TableInfo;
import pl.briletia.androyiid.base.annotation.Column;

public class YiiCache {
    /**
     * objectColumnFieldsMap["ClassName"]["ColumnName"] => Field;
     */
    private static HashMap<String, HashMap<String, Field>> objectColumnFieldsMap = new HashMap<String, HashMap<String, Field>>();

    public static Field getClassColumField(Class<? extends BaseDbModel> cls, String attribute) {
        if(!objectColumnFieldsMap.containsKey(cls.getName())) {
            createColumnFieldsMapForClass(cls);
        }

        // Yields null when attribute is not a column name of the class.
        return objectColumnFieldsMap.get(cls.getName()).get(attribute);
    }

    public static HashMap<String, Field> getColumnFieldsMapForClass(Class<? extends BaseDbModel> cls) {
        if(!objectColumnFieldsMap.containsKey(cls.getName())) {
            createColumnFieldsMapForClass(cls);
        }

        return objectColumnFieldsMap.get(cls.getName());
    }

    private static void createColumnFieldsMapForClass(Class<? extends BaseDbModel> cls) {
        HashMap<String, Field> columnFields = new HashMap<String, Field>();
        TableInfo relationalTableInfo = Cache.getTableInfo(cls);

        for (Field annotationField : relationalTableInfo.getFields()) {
            // Fields without @Column are skipped; two fields with the same column name leave the
            // later one in the map.
            if (annotationField.isAnnotationPresent(Column.class)) {
                Column columnAnnotation = annotationField.getAnnotation(Column.class);
                columnFields.put(columnAnnotation.name(), annotationField);
            }
        }

        objectColumnFieldsMap.put(cls.getName(), columnFields);
    }
}

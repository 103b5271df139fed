package pl.briletia.androyiid.base.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import pl.briletia.androyiid.BaseDbModel;
import pl.briletia.androyiid.ELogger;
import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.TableInfo;
import pl.briletia.androyiid.base.serializer.TypeSerializer;

public class ModelMigrator {
    /**
     * Keys are whole declared type names. The lookup is exact and case-sensitive, so "varchar" or
     * "VARCHAR(255)" misses here and falls through to the substring rules in
     * convertColumnTypeToAffinity.
     */
    private static final LinkedHashMap<String, SQLiteUtils.SQLiteType> TYPE_AFFINITY_MAP = new LinkedHashMap<String, SQLiteUtils.SQLiteType>() {
        {
            put("INT", SQLiteUtils.SQLiteType.INTEGER);
            put("INTEGER", SQLiteUtils.SQLiteType.INTEGER);
            put("TINYINT", SQLiteUtils.SQLiteType.INTEGER);
            put("SMALLINT", SQLiteUtils.SQLiteType.INTEGER);
            put("MEDIUMINT", SQLiteUtils.SQLiteType.INTEGER);
            put("BIGINT", SQLiteUtils.SQLiteType.INTEGER);
            put("CHARACTER", SQLiteUtils.SQLiteType.TEXT);
            put("VARCHAR", SQLiteUtils.SQLiteType.TEXT);
            put("TEXT", SQLiteUtils.SQLiteType.TEXT);
            put("CLOB", SQLiteUtils.SQLiteType.TEXT);
            put("REAL", SQLiteUtils.SQLiteType.REAL);
            put("DOUBLE", SQLiteUtils.SQLiteType.REAL);
            put("FLOAT", SQLiteUtils.SQLiteType.REAL);
            put("DATETIME", SQLiteUtils.SQLiteType.INTEGER);
            put("DATE", SQLiteUtils.SQLiteType.INTEGER);
            put("NUMERIC", SQLiteUtils.SQLiteType.INTEGER);
            put("DECIMAL", SQLiteUtils.SQLiteType.INTEGER);
            put("BOOLEAN", SQLiteUtils.SQLiteType.INTEGER);
            put("BLOB", SQLiteUtils.SQLiteType.BLOB);
            // A column declared without a type has BLOB affinity.
            put("", SQLiteUtils.SQLiteType.BLOB);
        }
    };

    /**
     * Maps a declared column type to INTEGER, REAL, TEXT or BLOB, or throws when nothing matches. For
     * example "VARCHAR(255)" is not a key but contains VARCHAR, so it becomes TEXT. "bigint"
     * becomes INTEGER through the upper-cased INT check.
     */
    private static String convertColumnTypeToAffinity(String t) {
        // Every branch below either assigns or throws, so this initial value never reaches the
        // return.
        String affinityType = "INTEGER";
        if (TYPE_AFFINITY_MAP.containsKey(t)) {
            affinityType = TYPE_AFFINITY_MAP.get(t).toString();
        } else if (t.toUpperCase().contains("INT")) {
            affinityType = "INTEGER";
        } else if (t.toUpperCase().contains("DOUBLE")) {
            affinityType = "REAL";
        } else if (t.toUpperCase().contains("FLOAT")) {
            affinityType = "REAL";
        } else if (t.toUpperCase().contains("REAL")) {
            affinityType = "REAL";
        } else if (t.toUpperCase().contains("CHARACTER")) {
            affinityType = "TEXT";
        } else if (t.toUpperCase().contains("VARCHAR")) {
            affinityType = "TEXT";
        } else if (t.toUpperCase().contains("TEXT")) {
            affinityType = "TEXT";
        } else if (t.toUpperCase().contains("CLOB")) {
            affinityType = "TEXT";
        } else {
            // A type matching no rule, such as GEOMETRY, stops the whole migration before any
            // statement runs.
            throw new RuntimeException("Could't determine affinity for type: " + t);
        }
        return affinityType;
    }

    public static void migrateModel(SQLiteDatabase db, Class<? extends BaseDbModel<?>> cls) {
        // Fields and columns which are need for updating will be put into this map
        LinkedHashMap<String, Class<?>> toUpdate = new LinkedHashMap<String, Class<?>>();
        // Map for model attributes which has no associated column in database
        LinkedHashMap<String, Class<?>> toCreate = new LinkedHashMap<String, Class<?>>();
        // Collection of columns names which should be deleted
        List<String> toDelete = new ArrayList<String>();
        // Get table info from table cache associated with model
        TableInfo tableInfo = Cache.getTableInfo(cls);
        // Get table name from table info associated with checked model
        String tblName = tableInfo.getTableName();

        // Mapping for model attributes: name-type; this map will be used for model processing to check which attributes
        // needs to added/deleted/updated to/from database
        LinkedHashMap<String, Class<?>> modelFieldsMap = new LinkedHashMap<String, Class<?>>();
        // Mapping between parsed column names and types
        LinkedHashMap<String, String> tableColumnMap = new LinkedHashMap<String, String>();
        // Get all fields from table info
        Collection<Field> fields = tableInfo.getFields();
        // Fill model fields map with column names and field types to easy comparing
        for (Field field : fields) {
            String columnName = tableInfo.getColumnName(field);
            modelFieldsMap.put(columnName, field.getType());
        }

        ELogger.log("Migrate model: " + cls.getSimpleName(), "ModelMigrator", "info");
        // PRAGMA table_info(name-of-table);
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tblName + ")", null);
        // The cursor is closed in finally even when convertColumnTypeToAffinity throws for an
        // unrecognised type.
        try {
            // Parse table info data
            if (cursor.moveToFirst()) {
                do {
                    // Get column name and type
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    // This is the declared type as written in the table definition, for example
                    // "VARCHAR(255)", not an affinity. It is normalised below before it is
                    // compared.
                    String columnType = cursor.getString(cursor.getColumnIndex("type"));
                    // Put column name and type to tableColumnMap
                    tableColumnMap.put(columnName, columnType);
                    ELogger.log("  Table column: " + columnName + " " + columnType, "ModelMigrator", "info");
                    // Compare columns from model with table columns
                    if (modelFieldsMap.containsKey(columnName)) {
                        // Column exists in table but check for the type
                        ELogger.log("  Model attribute: " + columnName + " " + modelFieldsMap.get(columnName).getSimpleName(),
                                "ModelMigrator", "info");
                        // Get the field/column type from model
                        Class<?> fieldType = modelFieldsMap.get(columnName);
                        // Get type-serializer from Cache
                        TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                        // Parse type if any parser fouynd
                        if (typeSerializer != null) {
                            // The column holds the serialized form, so affinity is compared on the
                            // serialized type rather than on the field's own class.
                            fieldType = typeSerializer.getSerializedType();
                        }
                        // Convert columnType(both are strings) to SQLite affinity because column type is just string and not
                        // it's affinity...
                        String columnTypeAffinity = convertColumnTypeToAffinity(columnType);
                        // Convert model attribute class to string denoting SQLite affinity
                        String fieldTypeAffinity = SQLiteUtils.TYPE_MAP.get(fieldType).toString();
                        // Compare column type affinity with attribute type affinity
                        if (!fieldTypeAffinity.equalsIgnoreCase(columnTypeAffinity)) {
                            ELogger.log("    Attribute/column type comparision not equals: " + fieldTypeAffinity + " / "
                                    + columnTypeAffinity, "ModelMigrator", "warn");
                            // Stores the model's original field type, not the serialized one.
                            // createMigratedTableDefinition looks up the serializer again when it
                            // builds the new column definition.
                            toUpdate.put(columnName, modelFieldsMap.get(columnName));
                        } else {
                            ELogger.log("    Attribute/column type comparision: " + fieldTypeAffinity + " / "
                                    + columnTypeAffinity, "ModelMigrator", "info");
                        }
                    } else {
                        // A column with no matching model field is removed by leaving it out of
                        // the rebuilt table; no ALTER statement is issued for it.
                        ELogger.log("  Table column: " + columnName + " " + columnType + " needs to be deleted",
                                "ModelMigrator", "info");
                        // Table column doest not have field in model so have to be deleted
                        toDelete.add(columnName);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // Fill toCreate map with model attributes that doest not have column in table
        for (String columnName : modelFieldsMap.keySet()) {
            if (!tableColumnMap.containsKey(columnName)) {
                toCreate.put(columnName, modelFieldsMap.get(columnName));
            }
        }

        ELogger.log("Columns to be deleted: " + toDelete.toString(), "ModelMigrator", "warn");
        ELogger.log("Columns to be updated: " + toUpdate.keySet().toString(), "ModelMigrator", "warn");
        ELogger.log("Columns to be created: " + toCreate.keySet().toString(), "ModelMigrator", "warn");

        // Only differences in name or affinity reach here. A change between types with the same
        // affinity, such as VARCHAR to TEXT, triggers no rebuild.
        if ((toDelete.size() > 0) || (toUpdate.size() > 0) || (toCreate.size() > 0)) {
            migrateModelTable(db, cls, modelFieldsMap, tableColumnMap, toCreate, toUpdate, toDelete);
        }
    }

    /**
     * The new column map keeps the existing columns in their table order, skips deleted ones,
     * gives retyped ones the model type, and then appends new ones. Example: table (Id, Name, Old)
     * with model (Id, Name, Email) gives Id, Name, Email, and both copy statements move only Id
     * and Name.
     */
    private static void migrateModelTable(SQLiteDatabase db, Class<? extends BaseDbModel<?>> cls,
            LinkedHashMap<String, Class<?>> modelFieldsMap, LinkedHashMap<String, String> tableColumnMap,
            LinkedHashMap<String, Class<?>> toCreate, LinkedHashMap<String, Class<?>> toUpdate, List<String> toDelete) {
        LinkedHashMap<String, Class<?>> newTableColumMap = new LinkedHashMap<String, Class<?>>();

        Iterator<String> iterator = tableColumnMap.keySet().iterator();
        while (iterator.hasNext()) {
            String columnName = iterator.next();
            if (toUpdate.containsKey(columnName)) {
                newTableColumMap.put(columnName, toUpdate.get(columnName));
            } else if (toDelete.contains(columnName)) {
                continue;
            } else {
                // Unchanged columns take their model type. Each of them is in modelFieldsMap,
                // because only columns missing from it were put in toDelete.
                newTableColumMap.put(columnName, modelFieldsMap.get(columnName));
            }
        }

        iterator = toCreate.keySet().iterator();
        while (iterator.hasNext()) {
            String newColumnName = iterator.next();
            newTableColumMap.put(newColumnName, toCreate.get(newColumnName));
        }

        // All statements are built before the transaction begins, so an exception thrown while
        // building them leaves the database untouched.
        String _createTmpTableDefinition = createTmpTableDefinition(cls,newTableColumMap);
        String _copyOldDataToTmpTable = copyOldDataToTmpTable(cls, tableColumnMap,newTableColumMap);
        String _dropOldTableCommand = createDropOldTableCommand(cls);
        String _createMigratedTableDefiniton = createMigratedTableDefinition(cls, newTableColumMap);
        String _copyBackupDataToNewTable = copyBackupDataToNewTable(cls, tableColumnMap,newTableColumMap);
        String _createDropTmpTableCommand = createDropTmpTableCommand(cls);

        // All six statements share one transaction. If any of them throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, including the DROP,
        // so the original table survives.
        db.beginTransaction();
        try {
            ELogger.log(_createTmpTableDefinition, "ModelMigrator", "warn");
            ELogger.log(_copyOldDataToTmpTable, "ModelMigrator", "warn");
            ELogger.log(_dropOldTableCommand, "ModelMigrator", "warn");
            ELogger.log(_createMigratedTableDefiniton, "ModelMigrator", "warn");
            ELogger.log(_copyBackupDataToNewTable, "ModelMigrator", "warn");
            ELogger.log(_createDropTmpTableCommand, "ModelMigrator", "warn");

            // Order is required: data must be copied out before the drop, and the table must be
            // recreated under the same name before the data is copied back.
            db.execSQL(_createTmpTableDefinition);
            db.execSQL(_copyOldDataToTmpTable);
            db.execSQL(_dropOldTableCommand);
            db.execSQL(_createMigratedTableDefiniton);
            db.execSQL(_copyBackupDataToNewTable);
            db.execSQL(_createDropTmpTableCommand);
            db.setTransactionSuccessful();

            ELogger.log("Model " + cls.getSimpleName() + " table migrated !", "ModelMigrator", "info");
        } catch (SQLException sqle) {
            // The SQLException is replaced by a RuntimeException that carries only the model name.
            throw new RuntimeException("Unable to migrate table for model: " + cls.getSimpleName());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The temporary table lists bare column names with no types, so it holds values unchanged;
     * types come from the second CREATE. The "_tmp" suffix must match the one used by the copy and
     * drop builders.
     */
    private static String createTmpTableDefinition(Class<? extends BaseDbModel<?>> cls,
            LinkedHashMap<String, Class<?>> newTableColumMap) {
        TableInfo tableInfo = Cache.getTableInfo(cls);
        return String.format("CREATE TEMPORARY TABLE `%s` (%s);",
                tableInfo.getTableName() + "_tmp",
                TextUtils.join(", ", newTableColumMap.keySet()));
    }

    /**
     * Resolves each column's storage type through its serializer and then TYPE_MAP. A column named
     * exactly "Id" becomes the autoincrement primary key. A type missing from TYPE_MAP yields no
     * definition, so that column is left out of the new table.
     */
    private static String createMigratedTableDefinition(Class<? extends BaseDbModel<?>> cls,
            LinkedHashMap<String, Class<?>> newTableColumMap) {
        TableInfo tableInfo = Cache.getTableInfo(cls);

        ArrayList<String> definitions = new ArrayList<String>();
        for (String columnName : newTableColumMap.keySet()) {
            String definition = null;
            Class<?> type = newTableColumMap.get(columnName);
            TypeSerializer typeSerializer = Cache.getParserForType(type);
            if (typeSerializer != null) {
                type = typeSerializer.getSerializedType();
            }
            if (SQLiteUtils.TYPE_MAP.containsKey(type)) {
                // The comparison is case-sensitive, so a column named "id" gets an ordinary typed
                // definition and no primary key.
                if (columnName.equals("Id")) {
                    definition = "Id INTEGER PRIMARY KEY AUTOINCREMENT";
                } else {
                    definition = columnName + " " + SQLiteUtils.TYPE_MAP.get(type).toString();
                }
            }
            if (!TextUtils.isEmpty(definition)) {
                definitions.add(definition);
            }
        }
        return String.format("CREATE TABLE `%s` (%s);", tableInfo.getTableName(), TextUtils.join(", ", definitions));
    }

    /**
     * Copies only the columns present in both the old and new maps. Deleted columns are discarded,
     * and created columns are not copied because the old table lacks them. Retyped columns keep
     * their old values at this stage.
     */
    private static String copyOldDataToTmpTable(Class<? extends BaseDbModel<?>> cls,
            LinkedHashMap<String, String> tableColumnMap, LinkedHashMap<String, Class<?>> newTableColumMap) {

        TableInfo tableInfo = Cache.getTableInfo(cls);
        ArrayList<String> columnsToBackup = new ArrayList<String>();
        for (String oldTableColumnName : tableColumnMap.keySet()) {
            if (newTableColumMap.containsKey(oldTableColumnName)) {
                columnsToBackup.add("`" + oldTableColumnName + "`");
            }
        }
        String columns = TextUtils.join(", ", columnsToBackup);
        // The same quoted list serves as insert targets and select sources, so each value lands in
        // the column of the same name.
        return String.format("INSERT INTO `%s` (%s) SELECT %s FROM %s;", tableInfo.getTableName() + "_tmp",
                columns,
                columns,
                tableInfo.getTableName());
    }


    /**
     * This runs after the copy into the temporary table, so the rows survive in the temporary
     * table.
     */
    private static String createDropOldTableCommand(Class<? extends BaseDbModel<?>> cls) {
        TableInfo tableInfo = Cache.getTableInfo(cls);
        return "DROP TABLE `" + tableInfo.getTableName() + "`;";
    }

    /**
     * Uses the same column selection as copyOldDataToTmpTable, in the opposite direction. The
     * target now declares the model's types, so SQLite applies the new affinity to each value; for
     * example, the text '42' copied into an INTEGER column is stored as the integer 42.
     */
    private static String copyBackupDataToNewTable(Class<? extends BaseDbModel<?>> cls,
            LinkedHashMap<String, String> tableColumnMap, LinkedHashMap<String, Class<?>> newTableColumMap) {
        TableInfo tableInfo = Cache.getTableInfo(cls);
        ArrayList<String> columnsToBackup = new ArrayList<String>();
        for (String oldTableColumnName : tableColumnMap.keySet()) {
            if (newTableColumMap.containsKey(oldTableColumnName)) {
                columnsToBackup.add("`" + oldTableColumnName + "`");
            }
        }
        String columns = TextUtils.join(", ", columnsToBackup);
        return String.format("INSERT INTO `%s` (%s) SELECT %s FROM %s;", tableInfo.getTableName(),
                columns,
                columns,
                tableInfo.getTableName() + "_tmp");
    }

    /**
     * The temporary table is dropped last, inside the transaction, after its rows have been copied
     * back.
     */
    private static String createDropTmpTableCommand(Class<? extends BaseDbModel<?>> cls) {
        TableInfo tableInfo = Cache.getTableInfo(cls);
        return "DROP TABLE `" + tableInfo.getTableName() + "_tmp`;";
    }
}

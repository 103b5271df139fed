package pl.briletia.androyiid.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.briletia.androyiid.BaseDbModel;
import pl.briletia.androyiid.base.serializer.TypeSerializer;
import pl.briletia.androyiid.base.util.ModelMigrator;
import pl.briletia.androyiid.base.util.SQLiteUtils;

/**
 * Holds the open database, the table info of each model class met so far and the saved model
 * objects (entity cache).
 */
public final class Cache {
    private static SQLiteDatabase sDatabase;
    private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new HashMap<Class<? extends Model>, TableInfo>();
    /**
     * Classes whose table has not been created or migrated in the open database yet.
     */
    private static final List<Class<? extends Model>> sPendingTables = new ArrayList<Class<? extends Model>>();
    private static final Map<String, Model> sEntities = new HashMap<String, Model>();

    private Cache() {
    }

    /**
     * Closes the open database, if any, and uses the given one (null when disposing). Every class
     * met so far has its table checked again when the new database is first used.
     */
    static synchronized void setDatabase(SQLiteDatabase database) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = database;
        sEntities.clear();
        sPendingTables.clear();
        sPendingTables.addAll(sTableInfos.keySet());
    }

    /**
     * Before returning the database, creates the table of each class met since the last call, or
     * migrates it with ModelMigrator when it already exists.
     *
     * @throws IllegalStateException when AndroYiid.initialize() has not run
     */
    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("AndroYiid.initialize(Context) has not been called");
        }
        while (!sPendingTables.isEmpty()) {
            prepareTable(sPendingTables.remove(0));
        }
        return sDatabase;
    }

    @SuppressWarnings("unchecked")
    private static void prepareTable(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        Cursor cursor = sDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[] { tableInfo.getTableName() });
        boolean exists;
        try {
            exists = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        if (exists) {
            ModelMigrator.migrateModel(sDatabase, (Class<? extends BaseDbModel<?>>) (Class<?>) type);
            return;
        }

        List<String> definitions = new ArrayList<String>();
        definitions.add("Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : tableInfo.getFields()) {
            String columnName = tableInfo.getColumnName(field);
            SQLiteUtils.SQLiteType sqlType = SQLiteUtils.TYPE_MAP.get(field.getType());
            // As in ModelMigrator, a type without a TYPE_MAP entry gets no column.
            if (!columnName.equals("Id") && sqlType != null) {
                definitions.add("`" + columnName + "` " + sqlType);
            }
        }
        sDatabase.execSQL("CREATE TABLE `" + tableInfo.getTableName() + "` (" + TextUtils.join(", ", definitions) + ")");
    }

    /**
     * Needs no database; a class met for the first time gets its table when the database is next
     * opened.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        if (tableInfo == null) {
            tableInfo = new TableInfo(type);
            sTableInfos.put(type, tableInfo);
            sPendingTables.add(type);
        }
        return tableInfo;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    /**
     * No serializer is registered, so this is always null.
     */
    public static TypeSerializer getParserForType(Class<?> type) {
        return null;
    }

    private static String getEntityKey(Class<? extends Model> type, long id) {
        return type.getName() + "@" + id;
    }

    /**
     * Keeps a saved model (one with an Id) as the cached object of its row.
     */
    public static synchronized void replaceEntity(Model entity) {
        if (entity.getId() != null) {
            sEntities.put(getEntityKey(entity.getClass(), entity.getId()), entity);
        }
    }

    public static synchronized void removeEntity(Model entity) {
        if (entity.getId() != null) {
            sEntities.remove(getEntityKey(entity.getClass(), entity.getId()));
        }
    }

    /**
     * @return the cached object of the row, or null
     */
    public static synchronized Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(getEntityKey(type, id));
    }

    /**
     * Empties the entity cache; table info is kept.
     */
    public static synchronized void clear() {
        sEntities.clear();
    }
}

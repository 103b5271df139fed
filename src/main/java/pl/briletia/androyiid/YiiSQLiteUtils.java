package pl.briletia.androyiid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.Model;

/**
 * Runs the SQL built by YiiFrom. Placeholders are bound to the given arguments.
 */
public class YiiSQLiteUtils {

    /**
     * @return one new model per row, loaded by loadFromCursor; never null
     */
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        List<T> models = new ArrayList<T>();
        Cursor cursor = rawQueryCursor(type, sql, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                models.add(YiiSQLiteUtils.<T>loadModel(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * @return the first row as a model, or null when there is none
     */
    public static <T extends Model> T rawQuerySingle(Class<? extends Model> type, String sql, String[] selectionArgs) {
        Cursor cursor = rawQueryCursor(type, sql, selectionArgs);
        try {
            return cursor.moveToFirst() ? YiiSQLiteUtils.<T>loadModel(type, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The caller closes the cursor.
     */
    public static Cursor rawQueryCursor(Class<? extends Model> type, String sql, String[] selectionArgs) {
        return Cache.openDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * @param sql a full SELECT
     * @return the number of rows it gives
     */
    public static int rawQueryCount(String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) FROM (" + sql + ")", selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static void execSql(String sql, String[] bindArgs) {
        Cache.openDatabase().execSQL(sql, bindArgs);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Model> T loadModel(Class<? extends Model> type, Cursor cursor) {
        T model;
        try {
            model = (T) type.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create model " + type.getSimpleName(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create model " + type.getSimpleName(), e);
        }
        model.loadFromCursor(type, cursor);
        return model;
    }
}

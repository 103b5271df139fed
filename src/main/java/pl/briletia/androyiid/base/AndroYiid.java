package pl.briletia.androyiid.base;

import android.content.Context;

/**
 * Entry point of the ORM: opens the app's database and runs transactions on it.
 */
public final class AndroYiid {
    /**
     * The app's local database file.
     */
    private static final String DATABASE_NAME = "mysqlclient.db";

    private AndroYiid() {
    }

    /**
     * Opens (or creates) the database; a database opened before is closed first.
     */
    public static void initialize(Context context) {
        Cache.setDatabase(context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null));
    }

    /**
     * Closes the database and empties the entity cache.
     */
    public static void dispose() {
        Cache.setDatabase(null);
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}

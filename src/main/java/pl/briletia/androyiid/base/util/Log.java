package pl.briletia.androyiid.base.util;

/**
 * Logging of the ORM core under the tag "AndroYiid".
 */
public final class Log {
    private static final String TAG = "AndroYiid";

    private Log() {
    }

    /**
     * A null message (e.g. an exception without one) is logged as "null", since android.util.Log
     * refuses null.
     */
    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }
}

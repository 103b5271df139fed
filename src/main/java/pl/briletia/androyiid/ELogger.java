/*
 * Sends a message to android.util.Log at a level named by a string, defaulting to tag "AndroYiid"
 * and level debug; the LOG constant switches all output off at once.
 */
package pl.briletia.androyiid;

import android.util.Log;

/**
 * Simple log class
 */
public class ELogger {

    private static final boolean LOG = true;

    // Default call
    public static void log(String message) {
        log(message, "AndroYiid", "debug");
    }

    // Log with tags
    public static void log(String message, String category) {
        log(message, category, "debug");
    }

    // Log full with level
    public static void log(String message, String category, String level) {
        if (!LOG) return;

        // Only "error", "info", "warn" and "debug" are logged, matched case-sensitively; any other
        // level string is dropped without output.
        if (level.equals("error")) {
            Log.e(category, message);
        } else if (level.equals("info")) {
            Log.i(category, message);
        } else if (level.equals("warn")) {
            Log.w(category, message);
        } else if (level.equals("debug")) {
            Log.d(category, message);
        }
    }
}

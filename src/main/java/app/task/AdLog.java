/*
 * Thin wrappers over android.util.Log under one tag; the short aliases forward to the full names,
 * and String.valueOf turns a null message into "null" instead of failing.
 */
package app.task;

import android.util.Log;

/**
 * The SDK's log.
 */
public class AdLog {
    public static final String TAG = "GalrotixSDK";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        error(msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void error(Throwable t) {
        // Uses the fixed message "error", so the throwable's stack trace carries the detail.
        Log.e(TAG, "error", t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void logAd(String tag, String type, String page, String msg) {
        // Null parts print as "null" inside their brackets, e.g. [tag][banner][null] msg.
        Log.i(TAG, "[" + tag + "][" + type + "][" + page + "] " + msg);
    }

    /** Called with 4 parts (name, type, page, msg) or 6 (class, method, null, type, page, msg). */
    public static void trace(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null parts are dropped along with their separator, so the 6-part form with a null
            // third part prints as five joined fields.
            if (part == null) continue;
            if (sb.length() > 0) sb.append(" | ");
            sb.append(part);
        }
        Log.d(TAG, sb.toString());
    }
}

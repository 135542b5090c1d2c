/*
 * Thin wrappers over android.util.Log that use the calling method's name as the log tag. logError
 * adds the exception's text and its stack trace.
 */
package evviVel.Utilities;

import android.util.Log;

public class Logging {
    public static void logDebug(String method, String message) {
        Log.d(method, message);
    }

    public static void logInfo(String method, String message) {
        Log.i(method, message);
    }

    public static void logError(String method, Exception ex) {
        Log.e(method, String.valueOf(ex), ex);
    }
}

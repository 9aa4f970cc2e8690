// Stand-in for CameraX's Logger and Preconditions checks (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package util;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void critical(String tag, String message) {
        Log.e(tag, message);
    }

    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkState(String message, boolean condition) {
        check(message, condition);
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /** A trace section name, cut to the 127 characters Trace allows. */
    public static String traceName(String name) {
        return name.length() > 127 ? name.substring(0, 127) : name;
    }
}

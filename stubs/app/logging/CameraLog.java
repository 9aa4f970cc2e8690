// Stand-in for CameraX's Logger (camera-core internal): CameraX is not served by any registry. Only
// the members the code calls.
package app.logging;

import android.util.Log;

public final class CameraLog {
    private CameraLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}

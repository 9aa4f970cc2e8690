// Stand-in for CameraX's Logger and Preconditions (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package e0;

import android.util.Log;

public final class h_2 {
    private h_2() {
    }

    /** Logger.d */
    public static void m(String tag, String message) {
        Log.d(tag, message);
    }

    /** Logger.w */
    public static void R(String tag, String message) {
        Log.w(tag, message);
    }

    /** Preconditions.checkState */
    public static void e(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

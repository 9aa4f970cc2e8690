// Stand-in for CameraX's Threads checks (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package cameracore;

import android.os.Looper;

public final class ConfigRegistry {
    private ConfigRegistry() {
    }

    /** Threads.checkMainThread */
    public static void checkThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}

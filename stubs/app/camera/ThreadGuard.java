// Stand-in for CameraX's Threads.checkMainThread (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.camera;

import android.os.Looper;

public final class ThreadGuard {
    private ThreadGuard() {
    }

    public static void verify() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}

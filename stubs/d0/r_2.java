// Stand-in for CameraX's CameraXExecutors.mainThreadExecutor (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package d0;

public final class r_2 {
    private static e0.c_2 mainThread;

    private r_2() {
    }

    public static synchronized e0.c_2 n() {
        if (mainThread == null) {
            mainThread = new e0.c_2(new android.os.Handler(android.os.Looper.getMainLooper()));
        }
        return mainThread;
    }
}

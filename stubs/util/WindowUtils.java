// Stand-in for CameraX's executor and debug-text statics (CameraXExecutors, DebugUtils; camera-core
// internal): CameraX is not served by any registry. Only the members the code calls.
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class WindowUtils {
    private static ScheduledExecutorService scheduler;
    private static Executor mainExecutor;

    private WindowUtils() {
    }

    /** A scheduled executor on one background thread. */
    public static synchronized ScheduledExecutorService executor() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "CameraX-stand-in");
                thread.setDaemon(true);
                return thread;
            });
        }
        return scheduler;
    }

    /** Runs on the main thread. */
    public static synchronized Executor mapExecutor() {
        if (mainExecutor == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            mainExecutor = handler::post;
        }
        return mainExecutor;
    }

    public static String formatMicros(long micros) {
        return formatTime(micros);
    }

    /** Microseconds as "H:MM:SS.mmm". */
    public static String formatTime(long micros) {
        long millis = micros / 1000;
        return String.format(java.util.Locale.US, "%d:%02d:%02d.%03d",
                millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }
}

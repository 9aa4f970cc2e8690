// Stand-in for CameraX's DeferrableSurface (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.atomic.AtomicInteger;

public class DeferrableSurface {
    public static final AtomicInteger activeCount = new AtomicInteger();
    public static final AtomicInteger idCounter = new AtomicInteger();
    public final Object lock = new Object();
    public boolean closed;
    public int useCount;
    private CallbackToFutureAdapter.Completer terminationCompleter;
    public final ListenableFuture terminationFuture = CallbackToFutureAdapter.getFuture(completer -> {
        terminationCompleter = completer;
        return "DeferrableSurface-termination(" + this + ")";
    });

    public DeferrableSurface() {
        activeCount.incrementAndGet();
        idCounter.incrementAndGet();
    }

    /** Closes the surface; it terminates once no one uses it. */
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            if (useCount == 0) {
                terminationCompleter.set(null);
            }
        }
    }

    public void logCounts(int active, int total, String message) {
        android.util.Log.d("DeferrableSurface", message + "[total_surfaces=" + total + ", used_surfaces=" + active + "](" + this + "}");
    }
}

// Stand-in for CameraX's RequestWithCallback (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/** One take-picture request's progress: its capture future, its tracker and whether it ended. */
public final class HolderState {
    public final CaptureSession session;
    public final Result result;
    public final CaptureTracker callback = new CaptureTracker();
    public boolean finalized;

    public HolderState(CaptureSession session) {
        this.session = session;
        this.result = new Result();
    }

    /** Marks the capture as done. */
    public void complete() {
        callback.completed = true;
    }

    /** The capture-completed future and its completer. */
    public static final class Result {
        public CallbackToFutureAdapter.Completer completer;
        public final ListenableFuture future = CallbackToFutureAdapter.getFuture(completer -> {
            this.completer = completer;
            return "CaptureCompleteFuture";
        });
    }
}

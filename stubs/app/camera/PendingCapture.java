// Stand-in for CameraX's pending capture request (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class PendingCapture {
    public final CaptureTask task;
    public final long timestamp;
    public final CallbackToFutureAdapter.Completer completer;

    public PendingCapture(CaptureTask task, long timestamp, CallbackToFutureAdapter.Completer completer) {
        this.task = task;
        this.timestamp = timestamp;
        this.completer = completer;
    }
}

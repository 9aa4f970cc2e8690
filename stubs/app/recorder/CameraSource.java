// Stand-in for CameraX's Recorder as the video-setup retry uses it (camera-video): CameraX is not
// served by any registry. Only the members the code calls.
package app.recorder;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class CameraSource {
    public Executor executor;

    /** The future of the setup in progress. */
    public ListenableFuture pendingSetup() {
        return f0.k_2.e(null);
    }

    /** Stops the encoder the timeout was waiting on. */
    public static void stopEncoder(app.encoder.SourceTimeout timeout) {
    }
}

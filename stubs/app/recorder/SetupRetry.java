// Stand-in for CameraX's Recorder video-setup retry listener (camera-video internal): CameraX is
// not served by any registry. Only the members the code calls.
package app.recorder;

import app.media.MediaInfo;
import app.retry.SetupAttempt;

import cameracore.SurfaceRequest;

public final class SetupRetry implements Runnable {
    public final SetupAttempt setup;
    public final SurfaceRequest request;
    public final MediaInfo info;
    public final int kind;

    public SetupRetry(SetupAttempt setup, SurfaceRequest request, MediaInfo info, int kind) {
        this.setup = setup;
        this.request = request;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}

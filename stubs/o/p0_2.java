// Stand-in for CameraX's Camera2CapturePipeline.ScreenFlashTask (camera-camera2 internal): CameraX
// is not served by any registry. Only the members the code calls.
package o;

import app.camera.ScreenFlashController;

public final class p0_2 {
    public final ScreenFlashController d;

    public p0_2(ScreenFlashController screenFlash) {
        this.d = screenFlash;
    }
}

// Stand-in for CameraX's ImageCapture.ScreenFlash (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package app.camera;

public interface ScreenFlashController {
    void applyScreenFlashUi(long expirationTimeMillis, g0.i_2 listener);

    void clear();
}

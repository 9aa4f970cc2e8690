// Stand-in for CameraX's TakePictureRequest result runnables merged by kind (camera-core internal):
// CameraX is not served by any registry. Only the members the code calls.
package app.capture;

/** Kind 1 hands on a captured image, 2 a bitmap, 0 an error; the stand-in takes none of them. */
public final class SettingsSync implements Runnable {
    public final CaptureSession session;
    public final Object value;
    public final int kind;

    public SettingsSync(CaptureSession session, Object value, int kind) {
        this.session = session;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (value instanceof cameracore.ImageProxy) {
            ((cameracore.ImageProxy) value).close();
        }
    }
}

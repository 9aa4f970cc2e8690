// Stand-in for CameraX's capture request task (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.camera;

public final class CaptureTask {
    public final Camera2CaptureProcessor processor;
    public PendingCapture pending;
    public boolean flag;
    public boolean active;

    public CaptureTask(Camera2CaptureProcessor processor) {
        this.processor = processor;
    }
}

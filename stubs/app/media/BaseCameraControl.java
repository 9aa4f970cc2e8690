// Stand-in for CameraX's ForwardingCameraControl (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.media;

public class BaseCameraControl {
    public final b0.f0_2 cameraControl;

    public BaseCameraControl(b0.f0_2 cameraControl) {
        this.cameraControl = cameraControl;
    }
}

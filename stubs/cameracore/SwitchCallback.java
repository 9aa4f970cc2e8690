// Stand-in for CameraX's ImageCapture.ImageCaptureException as the capture pipeline passes it
// (camera-core): CameraX is not served by any registry. Only the members the code calls.
package cameracore;

public final class SwitchCallback extends Exception {
    public final int imageCaptureError;

    public SwitchCallback(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }
}

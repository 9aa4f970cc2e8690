// Stand-in for CameraX's CameraCaptureCallback (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

public abstract class CameraStateListener {
    /** onCaptureStarted */
    public void onIdle(int captureConfigId) {
    }

    /** onCaptureCompleted */
    public void onFrame(int captureConfigId, CaptureFrame cameraCaptureResult) {
    }

    /** onCaptureFailed */
    public void onResult(int captureConfigId, app.capture.QrWriter failure) {
    }

    /** onCaptureCancelled */
    public void onClosed(int captureConfigId) {
    }

    /** onCaptureProcessProgressed */
    public void onStateChanged(int progress) {
    }
}

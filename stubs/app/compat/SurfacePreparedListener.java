// Stand-in for CameraX's camera2 state-callback forwarder (camera-camera2 internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.compat;

import android.hardware.camera2.CameraCaptureSession;

public final class SurfacePreparedListener {
    public final CameraCaptureSession.StateCallback callback;

    public SurfacePreparedListener(CameraCaptureSession.StateCallback callback) {
        this.callback = callback;
    }
}

// Stand-in for CameraX's camera-availability callback holder (camera-camera2 internal): CameraX is
// not served by any registry. Only the members the code calls.
package app.device;

import android.hardware.camera2.CameraManager;

public final class AccessHolder {
    public final CameraManager.AvailabilityCallback callback;

    public AccessHolder(CameraManager.AvailabilityCallback callback) {
        this.callback = callback;
    }
}

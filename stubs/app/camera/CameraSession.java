// Stand-in for CameraX's CaptureSession (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.camera;

import android.util.Log;

import app.media.DeferrableSurface;

import java.util.List;

public final class CameraSession {
    public final Object lock = new Object();
    public List<DeferrableSurface> configuredSurfaces;
    public boolean open;

    public boolean isOpen() {
        return open;
    }

    public void debugLog(String message) {
        Log.d("CaptureSession", message);
    }
}

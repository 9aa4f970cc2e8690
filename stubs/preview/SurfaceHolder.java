// Stand-in for CameraX's camera-view surface holder (camera-view internal): CameraX is not served
// by any registry. Only the members the code calls.
package preview;

import android.view.Surface;

import cameracore.SurfaceRequest;

public final class SurfaceHolder {
    public SurfaceRequest request;
    public Surface surface;
    public Releasable releasable;
}

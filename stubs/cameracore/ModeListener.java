// Stand-in for CameraX's Preview.SurfaceProvider (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package cameracore;

public interface ModeListener {
    /** onSurfaceRequested */
    void a(SurfaceRequest surfaceRequest);
}

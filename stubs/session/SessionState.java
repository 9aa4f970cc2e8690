// Stand-in for CameraX's CameraCoordinator (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package session;

public final class SessionState {
    /** 0 unspecified, 1 single camera, 2 concurrent cameras. */
    public int cameraMode;

    public int getCameraMode() {
        return cameraMode;
    }
}

// Stand-in for CameraX's UseCase (camera-core): CameraX is not served by any registry. Only the
// members the code calls.
package cameracore;

public abstract class CaptureSession {
    /** The camera this use case is bound to, or null. */
    public Object camera;
    /** Whether that camera is running. */
    public boolean active;
}

// Stand-in for CameraX's Camera2CameraImpl (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package o;

public final class a0_2 {
    /** Whether the camera may resume while active. */
    public boolean G;
    /** The internal state, an unboxed enum kept as ordinal + 1. */
    public int L;

    /** Tries to reopen the camera. */
    public void J(boolean fromScheduledCameraReopen) {
    }
}

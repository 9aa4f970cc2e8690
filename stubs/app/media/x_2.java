// Stand-in for CameraX's CameraCaptureResult (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

public interface x_2 {
    /** The auto-exposure state. */
    b0.u_2 i();

    /** The auto-white-balance state. */
    b0.w_2 m();

    /** The auto-focus state. */
    b0.v_2 s();
}

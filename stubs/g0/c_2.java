// Stand-in for CameraX's CameraCaptureResultImageInfo (camera-core internal): CameraX is not served
// by any registry. Only the members the code calls.
package g0;

public final class c_2 implements v.f0_2 {
    /** The capture result. */
    public final app.media.x_2 a;

    public c_2(app.media.x_2 cameraCaptureResult) {
        this.a = cameraCaptureResult;
    }
}

// Stand-in for CameraX's CaptureConfig (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.camera;

public final class CameraCaptureRequest {
}

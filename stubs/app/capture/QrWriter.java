// Stand-in for CameraX's CameraCaptureFailure (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

public final class QrWriter {
}

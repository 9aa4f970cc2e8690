// Stand-in for CameraX's CameraControl.OperationCanceledException (camera-core): CameraX is not
// served by any registry. Only the members the code calls.
package app.media;

public final class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}

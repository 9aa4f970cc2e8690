// Stand-in for CameraX's CameraControlInternal.ControlUpdateCallback (camera-core internal):
// CameraX is not served by any registry. Only the members the code calls.
package app.media;

public interface OperationCallback {
}

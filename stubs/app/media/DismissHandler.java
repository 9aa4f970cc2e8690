// Stand-in for CameraX's CameraCaptureCallback as the camera2 control registers it (camera-camera2
// internal): CameraX is not served by any registry. Only the members the code calls.
package app.media;

public abstract class DismissHandler extends CameraStateListener {
}

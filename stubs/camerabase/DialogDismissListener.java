// Stand-in for CameraX's observable listener (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package camerabase;

public interface DialogDismissListener {
}

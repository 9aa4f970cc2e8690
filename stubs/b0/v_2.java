// Stand-in for CameraX's CameraCaptureMetaData.AfState (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package b0;

public enum v_2 {
    UNKNOWN,
    INACTIVE,
    SCANNING,
    PASSIVE_FOCUSED,
    PASSIVE_NOT_FOCUSED,
    LOCKED_FOCUSED,
    LOCKED_NOT_FOCUSED
}

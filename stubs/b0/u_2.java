// Stand-in for CameraX's CameraCaptureMetaData.AeState (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package b0;

public enum u_2 {
    UNKNOWN,
    INACTIVE,
    SEARCHING,
    FLASH_REQUIRED,
    CONVERGED,
    LOCKED
}

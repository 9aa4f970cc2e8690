// Stand-in for CameraX's CameraCaptureMetaData.AwbState (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package b0;

public enum w_2 {
    UNKNOWN,
    INACTIVE,
    METERING,
    CONVERGED,
    LOCKED
}

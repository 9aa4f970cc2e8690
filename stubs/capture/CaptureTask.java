// Stand-in for CameraX's Camera2CapturePipeline task (camera-camera2 internal): CameraX is not
// served by any registry. Only the members the code calls.
package capture;

public final class CaptureTask {
    /** The class-init marker R8 left. */
    public static int CLASS_INIT;
}

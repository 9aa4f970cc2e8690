// Stand-in for CameraX's Camera2CapturePipeline.ScreenFlashTask (camera-camera2 internal): CameraX
// is not served by any registry. Only the members the code calls.
package capture;

public final class ScreenFlashTask {
    /** The class-init marker R8 left. */
    public static int g;
}

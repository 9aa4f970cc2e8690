// Stand-in for CameraX's flash task (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.preview;

public final class FlashTask {
    public void release() {
    }
}

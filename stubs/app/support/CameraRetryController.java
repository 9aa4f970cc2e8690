// Stand-in for CameraX's camera reopen retry (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.support;

public final class CameraRetryController {
    public boolean cancelled;

    public void schedule() {
    }
}

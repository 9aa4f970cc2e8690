// Stand-in for CameraX's pending ready callback (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.camera;

public interface PendingCallback {
    void notifyReady(PendingCallback callback);
}

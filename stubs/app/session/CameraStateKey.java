// Stand-in for CameraX's request queue entry (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.session;

public final class CameraStateKey {
    public boolean released;

    public void release() {
        released = true;
    }
}

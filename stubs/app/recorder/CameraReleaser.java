// Stand-in for CameraX's releasable camera resource (camera-video internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.recorder;

public final class CameraReleaser {
    public boolean released;

    public void release() {
        released = true;
    }
}

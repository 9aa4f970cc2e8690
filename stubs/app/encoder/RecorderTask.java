// Stand-in for CameraX's Recorder disposable task (camera-video internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.encoder;

public final class RecorderTask {
    public boolean disposed;

    public void dispose() {
        disposed = true;
    }
}

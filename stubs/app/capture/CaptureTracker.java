// Stand-in for CameraX's capture-started tracker (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.capture;

public final class CaptureTracker {
    public boolean started;
    public boolean completed;
}

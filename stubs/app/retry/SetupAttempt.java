// Stand-in for CameraX's Recorder video-setup retry (camera-video internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.retry;

public final class SetupAttempt {
    public boolean cancelled;
    public int attempts;
    public Object request;
    public Object info;
    public Object source;
}

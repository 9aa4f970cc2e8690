// Stand-in for CameraX's capture-session reference (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.state;

public final class CaptureSessionRef {
    /** The request in progress, or null. */
    public Object state;
}

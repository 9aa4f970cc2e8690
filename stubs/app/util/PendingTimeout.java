// Stand-in for CameraX's pending timeout (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.util;

public final class PendingTimeout {
    public boolean cancelled;
    public Object future;
}

// Stand-in for CameraX's surface provider (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.session;

public final class SurfaceProvider {
    public boolean closed;

    public void close() {
        closed = true;
    }
}

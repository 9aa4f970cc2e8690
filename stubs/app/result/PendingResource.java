// Stand-in for CameraX's closeable pending resource (camera-core internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.result;

public interface PendingResource {
    void close();
}

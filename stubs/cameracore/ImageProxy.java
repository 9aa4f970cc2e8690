// Stand-in for CameraX's ImageProxy (camera-core): CameraX is not served by any registry. Only the
// members the code calls.
package cameracore;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();
}

// Stand-in for CameraX's ImageProxy as the ZSL ring buffer takes it (camera-core): CameraX is not
// served by any registry. Only the members the code calls.
package v;

public interface h0_2 extends AutoCloseable {
    /** getImageInfo */
    f0_2 i();

    @Override
    void close();
}

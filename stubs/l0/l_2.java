// Stand-in for CameraX's processing close listener (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package l0;

/** Kind 1 clears the surface's linked output once it closes. */
public final class l_2 implements Runnable {
    public final n_2 surface;
    public final int kind;

    public l_2(n_2 surface, int kind) {
        this.surface = surface;
        this.kind = kind;
    }

    @Override
    public void run() {
        surface.r = null;
    }
}

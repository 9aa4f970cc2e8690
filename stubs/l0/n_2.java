// Stand-in for CameraX's SurfaceEdge.SettableSurface (camera-core internal): CameraX is not served
// by any registry. Only the members the code calls.
package l0;

import app.media.SurfaceException;

public final class n_2 {
    /** The linked consumer output. */
    public p_2 r;
    public boolean closed;

    /** Checks the surface is not closed. */
    public void d() throws SurfaceException {
        if (closed) {
            throw new SurfaceException("Surface closed", null);
        }
    }
}

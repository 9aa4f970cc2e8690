// Stand-in for CameraX's SurfaceEdge (camera-core internal): CameraX is not served by any registry.
// Only the members the code calls.
package l0;

import android.util.Size;

public final class o_2 {
    /** The stream spec: its resolution in a. */
    public final StreamSpec g;
    /** The two values the edge's transformation is built from. */
    public int i;
    public int h;

    public o_2(Size resolution) {
        this.g = new StreamSpec(resolution);
    }

    /** Hands the new transformation on to the edge's consumers. */
    public void f() {
    }

    public static final class StreamSpec {
        public final Size a;

        public StreamSpec(Size resolution) {
            this.a = resolution;
        }
    }
}

// Stand-in for CameraX's SurfaceOutputImpl (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package l0;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

public final class p_2 {
    public final Surface surface;
    public final int format;
    public final Size size;
    public final v.g_2 first;
    public final v.g_2 second;
    /** The close future's listeners. */
    public final CloseFuture k = new CloseFuture();

    public p_2(Surface surface, int format, Size size, v.g_2 first, v.g_2 second) {
        this.surface = surface;
        this.format = format;
        this.size = size;
        this.first = first;
        this.second = second;
    }

    public static final class CloseFuture {
        public final Listeners b = new Listeners();
    }

    public static final class Listeners {
        /** Adds a listener run on the executor when the output closes. */
        public void a(Runnable listener, Executor executor) {
        }
    }
}

// Stand-in for CameraX's DefaultSurfaceProcessor (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package camera;

import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

public final class CameraSessionController {
    public final Executor executor;
    public final Renderer renderer = new Renderer();
    public final ArrayList renderItems = new ArrayList();
    public final LinkedHashMap surfaceMap = new LinkedHashMap();

    public CameraSessionController(Executor executor) {
        this.executor = executor;
    }

    /** The OpenGL renderer: the output surfaces it draws to. */
    public static final class Renderer {
        public void attachSurface(Surface surface) {
        }
    }
}

// Stand-in for CameraX's SurfaceOutput (camera-core): CameraX is not served by any registry. Only
// the members the code calls.
package camera;

import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public interface SurfaceProvider {
    /** getSurface: the surface, with a listener told when it must be released. */
    Surface provideSurface(Executor executor, Consumer listener);
}

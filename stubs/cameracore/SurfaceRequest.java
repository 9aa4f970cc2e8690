// Stand-in for CameraX's SurfaceRequest (camera-core): CameraX is not served by any registry. Only
// the members the code calls.
package cameracore;

import android.util.Size;
import android.view.Surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/** A use case asking its surface provider for a surface of the given resolution. */
public final class SurfaceRequest {
    /** The resolution. */
    public final Size b;
    /** Completes the request's surface-release future. */
    public CallbackToFutureAdapter.Completer k;
    public final ListenableFuture released = CallbackToFutureAdapter.getFuture(completer -> {
        k = completer;
        return "SurfaceRequest-release";
    });
    public Surface surface;
    public boolean willNotProvide;

    public SurfaceRequest(Size resolution) {
        this.b = resolution;
    }

    /** provideSurface: keeps the surface; the result listener hears of it once the request ends. */
    public void b(Surface surface, Executor executor, Consumer resultListener) {
        this.surface = surface;
    }

    /** willNotProvideSurface */
    public boolean d() {
        willNotProvide = true;
        return true;
    }

    /** isServiced: a surface was provided or refused. */
    public boolean isFinished() {
        return surface != null || willNotProvide;
    }

    /** willNotProvideSurface */
    public void finish() {
        d();
    }
}

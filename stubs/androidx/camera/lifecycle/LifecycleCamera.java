// Stand-in for CameraX's LifecycleCamera (camera-lifecycle): CameraX is not served by any registry.
// Only the members the code calls.
package androidx.camera.lifecycle;

import adapter.CameraAdapter;
import adapter.CameraBindException;

import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import usecase.UseCaseGroup;

/** One camera bound to one lifecycle owner: records its use cases and whether it is active. */
public final class LifecycleCamera {
    public final Object a = new Object();
    public final LifecycleOwner b;
    public final CameraAdapter c;
    public UseCaseGroup e;

    public LifecycleCamera(LifecycleOwner lifecycleOwner, CameraAdapter cameraUseCaseAdapter) {
        this.b = lifecycleOwner;
        this.c = cameraUseCaseAdapter;
    }

    /** The lifecycle owner. */
    public LifecycleOwner j() {
        return b;
    }

    /** The bound use cases. */
    public List q() {
        synchronized (a) {
            return c.getUseCases();
        }
    }

    /** Binds the group's use cases. */
    public void g(UseCaseGroup useCaseGroup) throws CameraBindException {
        synchronized (a) {
            e = useCaseGroup;
            c.addUseCases((List) useCaseGroup.f);
        }
    }

    /** Suspends: the camera stops, the use cases stay bound. */
    public void r() {
        synchronized (a) {
            c.setActive(false);
        }
    }

    /** Unbinds every use case. */
    public void s() {
        synchronized (a) {
            c.removeUseCases(c.getUseCases());
            e = null;
        }
    }

    /** Resumes: the camera runs for the bound use cases. */
    public void t() {
        synchronized (a) {
            c.setActive(true);
        }
    }
}

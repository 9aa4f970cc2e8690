// Stand-in for CameraX's LifecycleCameraRepository.LifecycleCameraRepositoryObserver
// (camera-lifecycle): CameraX is not served by any registry. Only the members the code calls.
package androidx.camera.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Passes the owner's start, stop and destroy on to the repository. */
public final class LifecycleCameraRepository$LifecycleCameraRepositoryObserver implements LifecycleEventObserver {
    public final LifecycleOwner b;
    public final LifecycleCameraRepository c;

    public LifecycleCameraRepository$LifecycleCameraRepositoryObserver(LifecycleOwner lifecycleOwner, LifecycleCameraRepository repository) {
        this.b = lifecycleOwner;
        this.c = repository;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            c.f(source);
        } else if (event == Lifecycle.Event.ON_STOP) {
            c.g(source);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            c.k(source);
        }
    }
}

// Stand-in for CameraX's LifecycleCameraProviderImpl (camera-lifecycle): CameraX is not served by
// any registry. Only the members the code calls.
package androidx.camera.lifecycle;

import adapter.CameraAdapter;

import android.content.Context;

import cameracore.CameraContext;
import cameracore.CameraSelector;

import cn.cyvenor.qingchat.ChatCaptureActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Objects;

import usecase.UseCaseGroup;

public final class d_2 {
    public final LifecycleCameraRepository d;
    /** The CameraX instance, set by initAsync. */
    public CameraContext e;
    /** The keys of the cameras this provider bound. */
    public HashSet h = new HashSet();

    public d_2() {
        synchronized (LifecycleCameraRepository.f) {
            if (LifecycleCameraRepository.g == null) {
                LifecycleCameraRepository.g = new LifecycleCameraRepository();
            }
            this.d = LifecycleCameraRepository.g;
        }
    }

    /** Starts CameraX for the application; the future completes at once. */
    public ListenableFuture initAsync(Context context) {
        if (e == null) {
            e = new CameraContext(context.getApplicationContext());
        }
        return f0.k_2.e(null);
    }

    /** Checks the provider is used on the main thread. */
    public void e() {
        cameracore.ConfigRegistry.checkThread();
    }

    /** Sets the camera operating mode (0 unspecified, 1 single, 2 concurrent). */
    public static void b(d_2 provider, int cameraOperatingMode) {
        if (provider.e != null) {
            provider.e.runtime.sessionState.cameraMode = cameraOperatingMode;
        }
    }

    /** Unbinds every use case this provider bound. */
    public void unbindAll() {
        e();
        b(this, 0);
        d.i(h);
    }

    /** Binds the group to the owner's camera that the selector picks. */
    public static LifecycleCamera c(d_2 provider, ChatCaptureActivity lifecycleOwner, CameraSelector cameraSelector, UseCaseGroup useCaseGroup) {
        CameraContext context = provider.e;
        Objects.requireNonNull(context, "CameraX not initialized yet.");
        Object cameraId = cameraSelector.c(context.cameraRepository.getCameras());
        a_2 key = new a_2(System.identityHashCode(lifecycleOwner), cameraId);
        LifecycleCamera camera;
        synchronized (provider.d.a) {
            camera = (LifecycleCamera) provider.d.b.get(key);
        }
        if (camera == null) {
            camera = provider.d.b(lifecycleOwner, new CameraAdapter(cameraId));
        }
        provider.h.add(key);
        if (!useCaseGroup.f.isEmpty()) {
            provider.d.a(camera, useCaseGroup, context.runtime.sessionState);
        }
        return camera;
    }
}

/*
 * Checks arguments and camera mode, then hands binding and camera lookup to the wrapped d_2; b is
 * a shared instance built around a new d_2. Both methods run inside a trace section that the
 * finally block closes even when an exception escapes.
 */
package androidx.camera.lifecycle;

import android.os.Trace;

import cameracore.CameraContext;
import cameracore.CameraSelector;
import cameracore.CaptureSession;

import capture.CameraRuntime;

import cn.cyvenor.qingchat.ChatCaptureActivity;

import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import androidx.core.util.Preconditions;
import java.util.Objects;

import usecase.UseCaseGroup;

import util.Logger;

public final class g_2 {

    public static final g_2 b = new g_2(new d_2());

    public final d_2 a;

    public g_2(d_2 profileLoader) {
        this.a = profileLoader;
    }

    /**
     * The varargs array is copied before use, so later changes by the caller do not reach the
     * UseCaseGroup. With no context yet, mode stays 0 and binding proceeds. A context without a
     * runtime throws IllegalStateException, and mode 2 throws UnsupportedOperationException. The
     * group's second list is always empty.
     */
    public final void bindToLifecycle(ChatCaptureActivity lifecycleOwner, CameraSelector cameraSelector, CaptureSession... useCases) {
        Preconditions.checkNotNull(cameraSelector, "cameraSelector");
        CaptureSession[] useCasesCopy = (CaptureSession[]) Arrays.copyOf(useCases, useCases.length);
        Preconditions.checkNotNull(useCasesCopy, "useCases");
        Trace.beginSection(Logger.traceName("CX:bindToLifecycle"));
        try {
            int mode = 0;
            CameraContext context = this.a.e;
            if (context != null) {
                CameraRuntime runtime = context.runtime;
                if (runtime == null) {
                    throw new IllegalStateException("CameraX not initialized yet.");
                }
                mode = runtime.sessionState.getCameraMode();
            }
            if (mode == 2) {
                throw new UnsupportedOperationException("bindToLifecycle for single camera is not supported in concurrent camera mode, call unbindAll() first");
            }
            d_2 profileLoader = this.a;
            d_2.b(profileLoader, 1);
            d_2.c(profileLoader, lifecycleOwner, cameraSelector, new UseCaseGroup(ArraysKt.toList(useCasesCopy), CollectionsKt.emptyList()));
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Returns true when cameraSelector.c accepts the repository's cameras and false when it throws
     * IllegalArgumentException. A null context instead throws NullPointerException from
     * requireNonNull.
     */
    public final boolean hasCamera(CameraSelector cameraSelector) {
        Preconditions.checkNotNull(cameraSelector, "cameraSelector");
        d_2 profileLoader = this.a;
        profileLoader.getClass();
        Trace.beginSection(Logger.traceName("CX:hasCamera"));
        boolean z = false;
        try {
            CameraContext context = profileLoader.e;
            Objects.requireNonNull(context);
            cameraSelector.c(context.cameraRepository.getCameras());
            z = true;
            return true;
        } catch (IllegalArgumentException unused) {
            return z;
        } finally {
            Trace.endSection();
        }
    }
}

/*
 * Implements b0.f0_2 with no behaviour. Every void method does nothing and a() returns null. k()
 * ignores its arguments and returns ListFutures.immediate of an empty list, so callers get a
 * future rather than null.
 */
package app.media;

import java.util.ArrayList;
import java.util.Collections;

import com.google.common.util.concurrent.ListenableFuture;

import app.futures.ListFutures;

public final class NullCameraController implements b0.f0_2 {
    @Override // b0.f0_2
    public final SurfaceSession a() {
        return null;
    }

    @Override // b0.f0_2
    public final void c() {
    }

    @Override // b0.f0_2
    public final void d(OperationCallback operationCallback) {
    }

    @Override // b0.f0_2
    public final void f(int i) {
    }

    @Override // b0.f0_2
    public final void e(SurfaceSession surfaceSession) {
    }

    @Override // b0.f0_2
    public final void h() {
    }

    @Override // b0.f0_2
    public final ListenableFuture k(ArrayList arrayList, int i, int i2) {
        return ListFutures.immediate(Collections.EMPTY_LIST);
    }
}

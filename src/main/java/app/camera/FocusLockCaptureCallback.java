/*
 * Filters camera frames by their capture metadata. A frame goes to the superclass handler only
 * when focus is locked or passively focused and both other reported states are CONVERGED. Every
 * other frame is closed here.
 */
package app.camera;

import androidx.camera.lifecycle.f_2;

import b0.u_2;
import b0.v_2;
import b0.w_2;
import app.media.x_2;

import f3.d_2;

import g0.c_2;

import v.f0_2;
import v.h0_2;

public final class FocusLockCaptureCallback extends d_2 {
    @Override
    public final void d(Object obj) {
        throw null;
    }

    public FocusLockCaptureCallback(int i, f_2 callbacks) {
        super(i, callbacks);
    }

    // Forwards a frame only once auto-focus, auto-exposure and white balance have settled.
    public final void onCaptureResult(h0_2 imageProxy) {
        f0_2 info = imageProxy.i();
        x_2 captureResult = null;
        // Metadata is read only from a c_2 info object. Any other type leaves captureResult null,
        // so the frame falls through to the close.
        if (info instanceof c_2) {
            captureResult = ((c_2) info).a;
        }
        v_2 afState = v_2.LOCKED_FOCUSED;
        if (captureResult != null) {
            v_2 focusState = captureResult.s();
            if (focusState == afState || 
                    focusState == v_2.PASSIVE_FOCUSED) {
                if (captureResult.i() == u_2.CONVERGED && 
                        captureResult.m() == w_2.CONVERGED) {
                    super.d(imageProxy);
                    // Returning skips the close below, so a forwarded frame is left open for the
                    // superclass.
                    return;
                }
            }
        }
        ((f_2) this.e).getClass();
        imageProxy.close();
    }
}

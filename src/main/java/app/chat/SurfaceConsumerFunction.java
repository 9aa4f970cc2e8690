/*
 * Asynchronous function that turns a Surface into a linked output wrapped in a future. Two
 * constructors fill the same five Object fields with different types. apply casts them back as the
 * second constructor's edge, surface slot, index and two v.g_2 values.
 */
package app.chat;

import android.util.Size;
import android.view.Surface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFuture;

public final class SurfaceConsumerFunction implements f0.a_2 {
    public final Object factory;
    public final int index;
    public final Object session;
    public final Object progressBar;
    public final Object statusLabel;

    public SurfaceConsumerFunction(AppUpdateManager appUpdateManager, int i, UpdateInfo updateInfo, ProgressBar progressBar, TextView textView) {
        this.factory = appUpdateManager;
        this.index = i;
        this.session = updateInfo;
        this.progressBar = progressBar;
        this.statusLabel = textView;
    }

    public SurfaceConsumerFunction(l0.o_2 edge, l0.n_2 surfaceSlot, int i, v.g_2 first, v.g_2 second) {
        this.factory = edge;
        this.session = surfaceSlot;
        this.index = i;
        this.progressBar = first;
        this.statusLabel = second;
    }

    // Links a new output to the surface once it is available; fails if the surface is already closed.
    @Override
    public ListenableFuture apply(Object obj) {
        l0.o_2 edge = (l0.o_2) this.factory;
        l0.n_2 surfaceSlot = (l0.n_2) this.session;
        v.g_2 first = (v.g_2) this.progressBar;
        v.g_2 second = (v.g_2) this.statusLabel;
        Surface surface = (Surface) obj;
        // The getClass calls act as null checks: a null edge or surface throws
        // NullPointerException before any work is done.
        edge.getClass();
        surface.getClass();
        try {
            surfaceSlot.d();
        } catch (app.media.SurfaceException closed) {
            // A closed slot is not thrown back to the caller. It is returned as an f0.m_2 value
            // built with the exception.
            return new f0.m_2(1, closed);
        }
        Size size = edge.g.a;
        int i = this.index;
        // The output combines the surface, the index, the edge's size taken from g.a, and the two
        // v.g_2 values.
        l0.p_2 output = new l0.p_2(surface, i, size, first, second);
        l0.l_2 closeListener = new l0.l_2(surfaceSlot, 1);
        e0.c_2 executor = d0.r_2.n();
        // The close listener, built from the slot with 1, is registered on the output's k.b and
        // runs on the executor from d0.r_2.n().
        output.k.b.a(closeListener, executor);
        // e0.h_2.e is given the check that surfaceSlot.r is still null before r is set. The new
        // output is then stored and returned in a completed future.
        e0.h_2.e("Consumer can only be linked once.", surfaceSlot.r == null);
        surfaceSlot.r = output;
        return f0.k_2.e(output);
    }
}

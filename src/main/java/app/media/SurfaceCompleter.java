/*
 * Attaches a CallbackToFutureAdapter completer to a surface object so that code elsewhere can
 * later complete the matching future. Mode 0 stores the completer in the surface's d field and
 * every other mode stores it in f. Both writes happen while synchronized on the surface's a
 * object. The returned string labels the future.
 */
package app.media;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SurfaceCompleter implements CallbackToFutureAdapter.Resolver {
    public final int mode;
    public final b0.e1_2 surface;

    public SurfaceCompleter(b0.e1_2 deferrableSurface, int i) {
        this.mode = i;
        this.surface = deferrableSurface;
    }

    @Override // CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.mode) {
            case 0:
                b0.e1_2 deferrableSurface = this.surface;
                synchronized (deferrableSurface.a) {
                    deferrableSurface.d = completer;
                }
                // The label includes the surface's toString, which tells the termination and close
                // futures of different surfaces apart.
                return "DeferrableSurface-termination(" + deferrableSurface + ")";
            default:
                b0.e1_2 deferrableSurface2 = this.surface;
                synchronized (deferrableSurface2.a) {
                    deferrableSurface2.f = completer;
                }
                return "DeferrableSurface-close(" + deferrableSurface2 + ")";
        }
    }
}

// Stand-in for CameraX's DeferrableSurface (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package b0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public class e1_2 {
    /** The lock. */
    public final Object a = new Object();
    /** The termination completer. */
    public CallbackToFutureAdapter.Completer d;
    /** The close completer. */
    public CallbackToFutureAdapter.Completer f;
}

// Stand-in for CameraX's camera2 control (torch/zoom) with its active flag (camera-camera2
// internal): CameraX is not served by any registry. Only the members the code calls.
package u;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class c_2 {
    /** Whether the control is active. */
    public boolean a;
    /** Whether an update waits for the control to become active. */
    public boolean b;
    public o.k_2 c;
    public Executor d;
    /** The pending operation's completer. */
    public CallbackToFutureAdapter.Completer g;
}

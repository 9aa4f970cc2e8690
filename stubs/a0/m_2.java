// Stand-in for CameraX's camera2 lambdas merged by kind (camera-camera2 internal): CameraX is not
// served by any registry. Only the members the code calls.
package a0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Kind 13 completes at once: the control has nothing left to apply. */
public final class m_2 implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final Object target;

    public m_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        completer.set(null);
        return "camera2-" + kind;
    }
}

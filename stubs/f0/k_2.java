// Stand-in for CameraX's Futures (camera-core internal): CameraX is not served by any registry.
// Only the members the code calls.
package f0;

import com.google.common.util.concurrent.ListenableFuture;

public final class k_2 {
    private k_2() {
    }

    /** immediateFuture */
    public static ListenableFuture e(Object value) {
        return new m_2(0, value);
    }

    /** nonCancellationPropagating */
    public static ListenableFuture f(ListenableFuture future) {
        return future;
    }

    /** transform */
    public static ListenableFuture transform(ListenableFuture input, androidx.arch.core.util.Function function) {
        try {
            return e(function.apply(input.get()));
        } catch (Exception e) {
            return new m_2(1, e);
        }
    }
}

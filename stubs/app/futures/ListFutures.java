// Stand-in for CameraX's Futures (camera-core internal): CameraX is not served by any registry.
// Only the members the code calls.
package app.futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class ListFutures {
    private ListFutures() {
    }

    public static ListenableFuture immediate(List value) {
        return f0.k_2.e(value);
    }
}

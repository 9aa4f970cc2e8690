// Stand-in for CameraX's preset observable state (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.futures;

import com.google.common.util.concurrent.ListenableFuture;

public final class PresetState {
    public static final ListenableFuture DEFAULT = f0.k_2.e(null);

    private PresetState() {
    }
}

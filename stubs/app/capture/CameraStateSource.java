// Stand-in for CameraX's camera-state source (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraStateSource {
    ListenableFuture getCurrentState();

    ListenableFuture getTargetState();
}

// Stand-in for CameraX's futures AsyncFunction (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package f0;

import com.google.common.util.concurrent.ListenableFuture;

public interface a_2 {
    ListenableFuture apply(Object input);
}

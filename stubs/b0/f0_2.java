// Stand-in for CameraX's CameraControlInternal (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package b0;

import app.media.OperationCallback;
import app.media.SurfaceSession;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

public interface f0_2 {
    SurfaceSession a();

    void c();

    void d(OperationCallback callback);

    void f(int flashMode);

    void e(SurfaceSession sessionConfig);

    void h();

    /** submitStillCaptureRequests */
    ListenableFuture k(ArrayList captureConfigs, int captureMode, int flashType);
}

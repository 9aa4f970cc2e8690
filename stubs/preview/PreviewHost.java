// Stand-in for CameraX's Preview surface-provider holder (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package preview;

import cameracore.ModeListener;

public final class PreviewHost {
    public final Handler requestHandler;

    public PreviewHost(ModeListener surfaceProvider) {
        this.requestHandler = surfaceProvider::a;
    }

    /** Receives surface requests. */
    public interface Handler {
        void onRequest(cameracore.SurfaceRequest request);
    }
}

// Stand-in for CameraX's SurfaceViewImplementation (camera-view internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.preview;

import android.view.SurfaceView;

public final class SurfaceViewPresenter {
    public final SurfaceView surfaceView;
    public final SurfaceSetupState setupState;

    public SurfaceViewPresenter(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.setupState = new SurfaceSetupState(this);
    }
}

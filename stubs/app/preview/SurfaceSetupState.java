// Stand-in for CameraX's SurfaceViewImplementation.SurfaceRequestCallback (camera-view internal):
// CameraX is not served by any registry. Only the members the code calls.
package app.preview;

import android.util.Size;

import cameracore.SurfaceRequest;

public final class SurfaceSetupState {
    public final SurfaceViewPresenter owner;
    public SurfaceRequest request;
    /** Told when the surface is no longer in use. */
    public Object completer;
    public Size resolution;
    public boolean surfaceReady;
    public boolean pendingReset;

    public SurfaceSetupState(SurfaceViewPresenter owner) {
        this.owner = owner;
    }

    /** Drops the previous request. */
    public void reset() {
        if (request != null) {
            request.d();
            request = null;
        }
    }

    /** Whether the view's current surface matches the requested resolution. */
    public boolean isSurfaceValid() {
        android.graphics.Rect frame = owner.surfaceView.getHolder().getSurfaceFrame();
        return surfaceReady && request != null && resolution != null
                && frame.width() == resolution.getWidth() && frame.height() == resolution.getHeight();
    }
}

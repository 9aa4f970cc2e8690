// Stand-in for CameraX's PreviewView (camera-view): CameraX is not served by any registry. Only the
// members the code calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import cameracore.ModeListener;

/** A black view standing where the camera picture would show. */
public final class PreviewView extends FrameLayout {
    private final ModeListener surfaceProvider = request -> {};

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public ModeListener getSurfaceProvider() {
        return surfaceProvider;
    }
}

// Stand-in for CameraX's Preview (camera-core): CameraX is not served by any registry. Only the
// members the code calls.
package androidx.camera.core;

import cameracore.CaptureSession;
import cameracore.ModeListener;

/** The preview use case: it ignores the surface provider it is given. */
public final class Preview extends CaptureSession {
    public void setSurfaceProvider(ModeListener surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}

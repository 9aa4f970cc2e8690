// Stand-in for CameraX's Camera2CameraControlImpl (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.camera2;

import app.preview.CameraListenerRegistry;

public final class Camera2CaptureProcessor {
    public final CameraListenerRegistry registry = new CameraListenerRegistry();
}

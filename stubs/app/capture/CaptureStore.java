// Stand-in for CameraX's request-map holder (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

import app.session.StateMap;

public final class CaptureStore {
    public StateMap map;
}

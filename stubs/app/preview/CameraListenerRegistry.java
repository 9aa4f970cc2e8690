// Stand-in for CameraX's CameraCaptureCallbackSet (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.preview;

import android.util.ArrayMap;

import java.util.HashSet;

public final class CameraListenerRegistry {
    public final HashSet listeners = new HashSet();
    public final ArrayMap executors = new ArrayMap();
}

// Stand-in for CameraX's CameraX instance (camera-core): CameraX is not served by any registry.
// Only the members the code calls.
package cameracore;

import android.content.Context;

import capture.CameraRuntime;

import java.util.LinkedHashSet;

public final class CameraContext {
    public final Context context;
    public final CameraRuntime runtime = new CameraRuntime();
    public final Cameras cameraRepository = new Cameras();

    public CameraContext(Context context) {
        this.context = context;
    }

    /** The device's cameras: "0" faces back, "1" faces front. */
    public static final class Cameras {
        public LinkedHashSet getCameras() {
            LinkedHashSet cameras = new LinkedHashSet();
            cameras.add("0");
            cameras.add("1");
            return cameras;
        }
    }
}

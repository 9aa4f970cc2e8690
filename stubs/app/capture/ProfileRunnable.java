// Stand-in for CameraX's TakePictureManager (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

import java.util.ArrayList;

public final class ProfileRunnable {
    /** The requests still in progress. */
    public final ArrayList entries = new ArrayList();
}

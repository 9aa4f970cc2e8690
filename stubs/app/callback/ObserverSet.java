// Stand-in for CameraX's session-config observer set (camera-camera2 internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.callback;

import java.util.HashSet;

public final class ObserverSet {
    /** The attached use cases' session entries. */
    public final HashSet sessions = new HashSet();
}

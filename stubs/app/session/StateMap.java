// Stand-in for CameraX's request map (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.session;

import java.util.HashMap;

public final class StateMap extends HashMap {
}

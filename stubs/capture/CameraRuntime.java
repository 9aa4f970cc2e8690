// Stand-in for CameraX's CameraFactory holder (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package capture;

import session.SessionState;

public final class CameraRuntime {
    public final SessionState sessionState = new SessionState();
}

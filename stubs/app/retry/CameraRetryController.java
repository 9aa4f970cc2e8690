// Stand-in for CameraX's surface processor node (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.retry;

import app.session.CameraSessionController;

public final class CameraRetryController {
    public final CameraSessionController.Processor processor = new CameraSessionController.Processor();
    public boolean ready;
}

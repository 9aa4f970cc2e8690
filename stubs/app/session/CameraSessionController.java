// Stand-in for CameraX's surface processor (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.session;

import app.camera.CameraCaptureRequest;

public final class CameraSessionController {
    public final Processor processor = new Processor();
    public boolean ready;
    public boolean closing;

    /** Releases the processor once closing. */
    public void finish() {
        ready = false;
    }

    public static final class Processor {
        public void submit(CameraCaptureRequest request) {
        }
    }
}

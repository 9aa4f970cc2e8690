// Stand-in for CameraX's Camera2CameraImpl retry state (camera-camera2 internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.camera;

public final class RetryState {
    public boolean stopped;
    public Controller controller;

    public static final class Controller {
        public Camera camera = new Camera();

        public boolean isActive() {
            return false;
        }
    }

    public static final class Camera {
        /** The internal state, an unboxed enum kept as ordinal + 1. */
        public int state;

        public void startPreview(boolean fromRetry) {
        }

        public void stopPreview(boolean fromRetry) {
        }
    }
}

// Stand-in for CameraX's Camera2 capture processor (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.camera;

import java.util.HashSet;

public final class Camera2CaptureProcessor {
    public final State state = new State();
    private long timestamp;

    public long nextTimestamp() {
        return ++timestamp;
    }

    public void enqueue(PendingCapture capture) {
        state.pending.add(capture);
    }

    public static final class State {
        public final HashSet pending = new HashSet();
    }
}

// Stand-in for CameraX's AudioSource (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.audio;

public final class AudioTask {
    /** The internal state, an unboxed enum kept as ordinal + 1. */
    public int state;
    public boolean stopRequested;

    public void setState(int state) {
        this.state = state;
    }

    public void stopRecording() {
    }

    public void finishStop() {
        stopRequested = false;
    }
}

// Stand-in for CameraX's EncoderImpl stop runnables (camera-video internal): CameraX is not served
// by any registry. Only the members the code calls.
package recorder;

public final class StopTask implements Runnable {
    public final RecorderSession session;
    public final int kind;

    public StopTask(RecorderSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        session.signalStop();
    }
}

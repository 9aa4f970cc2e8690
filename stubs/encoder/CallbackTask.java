// Stand-in for CameraX's EncoderCallback dispatch runnables (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package encoder;

public final class CallbackTask implements Runnable {
    public final Callback callback;
    public final int kind;

    public CallbackTask(Callback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            callback.onEncodePaused();
        } else {
            callback.onEncodeStart();
        }
    }
}

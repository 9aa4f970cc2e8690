// Stand-in for CameraX's EncoderImpl as the stop task uses it (camera-video internal): CameraX is
// not served by any registry. Only the members the code calls.
package recorder;

import android.util.Range;

import java.util.concurrent.ScheduledFuture;

public final class RecorderSession {
    public String tag = "Encoder";
    /** The encoder's state, an unboxed enum kept as ordinal + 1. */
    public int state;
    public Range<Long> range = Range.create(Long.MAX_VALUE, Long.MAX_VALUE);
    public Object pendingStop;
    public boolean stopping;
    public ScheduledFuture<?> stopFuture;

    public void setState(int state) {
        this.state = state;
    }

    public void signalStop() {
        stopping = false;
    }
}

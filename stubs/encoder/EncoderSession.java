// Stand-in for CameraX's EncoderImpl (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

import android.media.MediaCodec;
import android.util.Range;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class EncoderSession {
    public String tag = "Encoder";
    public final Object lock = new Object();
    /** The encoder's state, an unboxed enum kept as ordinal + 1. */
    public int state;
    public Callback listener;
    public Executor callbackExecutor;
    public boolean pausable;
    public PauseController pauseController;
    public MediaCodec codec;
    public Object timebase;
    public Range<Long> activeRange = Range.create(Long.MAX_VALUE, Long.MAX_VALUE);
    public final ArrayDeque<Range<Long>> pausedRanges = new ArrayDeque<>();
    public long pausedTotalUs;
    public long lastStopUs;
    public boolean stopPending;
    public boolean finishing;
    public Future<?> stopTask;

    public boolean isPausable() {
        return pausable;
    }

    /**
     * Returns the time unchanged in this stub, whereas CameraX's encoder subtracts the total time
     * spent paused.
     */
    public long adjustTime(long presentationTimeUs) {
        return presentationTimeUs;
    }

    public void resetStop() {
        stopTask = null;
    }

    public void setPaused(boolean paused) {
    }

    public void requestKeyFrame() {
    }

    public void onError(int error, String message, Throwable throwable) {
        handleError(error, message, throwable);
    }

    public void handleError(int error, String message, Throwable throwable) {
    }
}

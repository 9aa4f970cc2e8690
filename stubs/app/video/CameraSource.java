// Stand-in for CameraX's Recorder (camera-video): CameraX is not served by any registry. Only the
// members the code calls.
package app.video;

import app.codec.CodecEncoder;
import app.util.PendingTimeout;

import java.util.concurrent.Future;

public final class CameraSource {
    /** The video source's stream state, an unboxed enum kept as ordinal + 1. */
    public int streamState;
    public Object recorder;
    public PendingTimeout pendingStop;
    public boolean stopRequested;
    public RecordingSession activeRecording;
    public Future<?> retryFuture;
    public CodecEncoder sourceRef;

    public void updateIdleState(boolean idle) {
    }

    public void finishRecording(RecordingSession recording, int error, Throwable cause) {
        if (activeRecording == recording) {
            activeRecording = null;
        }
    }

    public static void signalSourceStopped(CodecEncoder encoder) {
    }
}

// Stand-in for CameraX's EncoderImpl.MediaCodecCallback (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package encoder;

import java.util.concurrent.Executor;

import video.TimebaseConverter;

public final class FrameProcessor {
    public final EncoderSession session;
    public TimebaseConverter converter;
    public boolean released;
    public boolean signalled;
    public boolean endOfStream;
    public boolean paused;
    public boolean waitingKeyFrame;
    public boolean firstFrameLogged;
    public boolean finalizing;
    public boolean restart;
    public long lastPtsUs;
    public long lastSentUs;

    public FrameProcessor(EncoderSession session) {
        this.session = session;
    }

    public void sendFrame(FrameData frameData, Callback callback, Executor executor) {
        frameData.close();
    }

    public void signalEnd() {
        endOfStream = true;
    }
}

// Stand-in for CameraX's EncodedDataImpl (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

import android.media.MediaCodec;

public final class FrameData {
    public final MediaCodec codec;
    public final int index;
    public final MediaCodec.BufferInfo info;

    public FrameData(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        this.codec = codec;
        this.index = index;
        this.info = info;
    }

    public void close() {
        codec.releaseOutputBuffer(index, false);
    }
}

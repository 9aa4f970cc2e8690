// Stand-in for CameraX's EncoderImpl.MediaCodecCallback (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.codec;

public final class CodecCallback {
    public final CodecEncoder encoder;
    public boolean codecReset;

    public CodecCallback(CodecEncoder encoder) {
        this.encoder = encoder;
    }
}

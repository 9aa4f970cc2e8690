// Stand-in for CameraX's BufferedAudioStream (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.audio;

public final class AudioBufferStream {
    public final int frameSize;
    public int bufferSize;

    public AudioBufferStream(int frameSize) {
        this.frameSize = frameSize;
    }
}

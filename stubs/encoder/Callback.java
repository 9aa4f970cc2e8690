// Stand-in for CameraX's EncoderCallback (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

public interface Callback {
    void onEncodeStart();

    void onEncodePaused();
}

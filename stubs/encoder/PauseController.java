// Stand-in for CameraX's Encoder.EncoderInput (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

public interface PauseController {
}

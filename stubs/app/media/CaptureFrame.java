// Stand-in for CameraX's CameraCaptureResult (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

public interface CaptureFrame {
    /** The frame's timestamp, its key. */
    long id();
}

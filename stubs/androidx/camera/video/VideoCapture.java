// Stand-in for CameraX's VideoCapture (camera-video): CameraX is not served by any registry. Only
// the members the code calls.
package androidx.camera.video;

import cameracore.CaptureSession;

/** The video use case around a recorder. */
public final class VideoCapture extends CaptureSession {
    public final r0.b0_2 output;

    private VideoCapture(r0.b0_2 output) {
        this.output = output;
    }

    public static VideoCapture withOutput(r0.b0_2 recorder) {
        return new VideoCapture(recorder);
    }

    /** getOutput */
    public Object I() {
        return output;
    }
}

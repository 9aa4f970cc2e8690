// Stand-in for CameraX's CameraCaptureResultImageInfo (camera-core internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.result;

import app.media.CaptureFrame;

public final class CaptureResultInfo {
    public final CaptureFrame result;

    public CaptureResultInfo(CaptureFrame result) {
        this.result = result;
    }
}

// Stand-in for CameraX's tagged CameraCaptureResult wrapper (camera-camera2 internal): CameraX is
// not served by any registry. Only the members the code calls.
package app.callback;

import app.media.CaptureFrame;

public final class CaptureCallbackInfo implements CaptureFrame {
    public final CaptureFrame result;
    public final Object tags;
    public final long timestamp;

    public CaptureCallbackInfo(CaptureFrame result, Object tags, long timestamp) {
        this.result = result;
        this.tags = tags;
        this.timestamp = timestamp;
    }

    @Override
    public long id() {
        return timestamp != -1L ? timestamp : result.id();
    }
}

// Stand-in for CameraX's Recorder video-setup holder (camera-video internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.device;

public final class RecorderBuilder {
    public Object setup;
}

// Stand-in for CameraX's view holder (camera-view internal): CameraX is not served by any registry.
// Only the members the code calls.
package app.capture;

public final class CaptureHolder {
    public Object view;
}

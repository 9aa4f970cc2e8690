// Stand-in for CameraX's toggle holder (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.barcode;

public final class ToggleHolder {
    public final ToggleState state = new ToggleState();
}

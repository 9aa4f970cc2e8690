// Stand-in for CameraX's toggle state (camera-camera2 internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.barcode;

public final class ToggleState {
    public boolean enabled;

    public void apply() {
    }
}

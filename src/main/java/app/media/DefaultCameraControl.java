/*
 * Adds nothing to BaseCameraControl and only passes the given b0.f0_2 to the superclass
 * constructor.
 */
package app.media;

public final class DefaultCameraControl extends BaseCameraControl {
    public DefaultCameraControl(b0.f0_2 cameraControl) {
        super(cameraControl);
    }
}

// Stand-in for CameraX's ByteBufferInput (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

public final class PausableController implements PauseController {
    public boolean active = true;

    public void setPaused(boolean active) {
        this.active = active;
    }
}

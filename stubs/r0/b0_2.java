// Stand-in for CameraX's Recorder (camera-video): CameraX is not served by any registry. Only the
// members the code calls.
package r0;

public final class b0_2 {
    /** Whether the audio source is silenced. */
    public boolean Y;

    /** Applies the audio-silenced state to the active recording. */
    public void I(boolean silenced) {
    }

    /** The latest surface request from the video use case, its timebase, and whether GL processing runs. */
    public cameracore.SurfaceRequest activeSession;
    public camera.Timebase sessionListener;
    public boolean keepAlive;

    /** configureInternal: sets the video source up for the request. */
    public void attachSession(cameracore.SurfaceRequest request, camera.Timebase timebase, boolean restart) {
    }
}

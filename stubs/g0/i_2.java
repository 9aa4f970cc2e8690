// Stand-in for CameraX's ImageCapture.ScreenFlashListener (camera-core): CameraX is not served by
// any registry. Only the members the code calls.
package g0;

public interface i_2 {
    void onCompleted();
}

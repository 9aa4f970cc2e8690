// Stand-in for zxing's AmbientLightManager (bundled in zxing-android-embedded 4.3.0) as the bundled
// copy of its setTorch lambda reads it: the served class keeps these fields private. Only the
// members the code calls.
package q2;

import com.journeyapps.barcodescanner.camera.CameraManager;

public final class a_2 {
    /** cameraManager */
    public CameraManager a;
}

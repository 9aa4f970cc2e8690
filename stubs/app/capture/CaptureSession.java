// Stand-in for CameraX's TakePictureRequest (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.capture;

import android.graphics.Matrix;
import android.graphics.Rect;

import app.chat.SavedAccountStore;

import cameracore.CaptureFile;

import java.util.concurrent.Executor;

/** What one takePicture call asked for: where to save, on which executor to report, and to whom. */
public final class CaptureSession {
    public final Executor executor;
    public final SavedAccountStore accountStore;
    public final CaptureFile captureFile;
    public final Rect cropRect;
    public final Matrix transform;
    public final int width;
    public final int height;

    public CaptureSession(Executor executor, SavedAccountStore accountStore, CaptureFile captureFile, int width, int height) {
        this.executor = executor;
        this.accountStore = accountStore;
        this.captureFile = captureFile;
        this.width = width;
        this.height = height;
        this.cropRect = new Rect(0, 0, width, height);
        this.transform = new Matrix();
    }
}

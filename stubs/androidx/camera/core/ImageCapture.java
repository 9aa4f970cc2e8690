// Stand-in for CameraX's ImageCapture (camera-core): CameraX is not served by any registry. Only
// the members the code calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import app.capture.CaptureDispatcher;
import app.capture.CaptureSession;
import app.chat.SavedAccountStore;

import cameracore.CaptureFile;

import failure.CaptureFailure;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * The still-capture use case. A capture writes a small placeholder JPEG to the requested file and
 * reports it saved on the given executor, through the same result path the bundled capture
 * pipeline uses.
 */
public final class ImageCapture extends cameracore.CaptureSession {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    /** takePicture(OutputFileOptions, Executor, OnImageSavedCallback) */
    public void G(v.w_2 outputFileOptions, Executor executor, SavedAccountStore imageSavedCallback) {
        if (camera == null || !active) {
            throw new IllegalStateException("Not bound to a valid Camera [" + this + "]");
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(outputFileOptions.a)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write the captured image", e);
        } finally {
            bitmap.recycle();
        }
        CaptureSession request = new CaptureSession(executor, imageSavedCallback, new CaptureFile(outputFileOptions.a), WIDTH, HEIGHT);
        executor.execute(new CaptureDispatcher(request, new CaptureFailure(Uri.fromFile(outputFileOptions.a)), 5));
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}

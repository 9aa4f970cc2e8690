package app.chat;

import com.journeyapps.barcodescanner.CameraPreview;

import cn.cyvenor.qingchat.QingScanActivity;

/**
 * Camera preview state of the scanner. The overlay draws around the barcode view's framing rect,
 * which is known only once the preview is sized, so every state change redraws it.
 */
public final class CameraStateListener implements CameraPreview.StateListener {
    public final QingScanActivity activity;

    public CameraStateListener(QingScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void previewSized() {
        activity.overlayView.invalidate();
    }

    @Override
    public void previewStarted() {
        activity.overlayView.invalidate();
    }

    @Override
    public void previewStopped() {
        activity.overlayView.invalidate();
    }

    @Override
    public void cameraError(Exception error) {
    }

    @Override
    public void cameraClosed() {
    }
}

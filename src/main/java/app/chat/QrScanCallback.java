/*
 * Serves the scan activity's two result launchers and its live barcode decoder. Mode 0 receives a
 * camera-permission Boolean and other modes receive a picked image Uri. barcodeResult finishes the
 * activity with the decoded text.
 */
package app.chat;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import cn.cyvenor.qingchat.QingScanActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public final class QrScanCallback implements ActivityResultCallback, BarcodeCallback {
    public final int mode;
    public final QingScanActivity activity;

    public QrScanCallback(QingScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object arg) {
        switch (mode) {
            case 0: {
                Boolean granted = (Boolean) arg;
                if (granted) {
                    activity.startScanning();
                } else {
                    activity.hintView.setText("未允许相机，可点击扫一扫重试或使用相册");
                }
                break;
            }
            default: {
                Uri uri = (Uri) arg;
                // busy is cleared first, and a null Uri, such as a cancelled pick, resumes live
                // scanning.
                activity.busy = false;
                if (uri == null) {
                    activity.startScanning();
                } else {
                    // For an image, busy is set again and the camera stops, then UiTask kind 20
                    // processes the Uri on the executor.
                    activity.busy = true;
                    activity.stopScanning();
                    activity.hintView.setText("正在识别图片…");
                    activity.executor.execute(new UiTask(activity, uri, 20));
                }
                break;
            }
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        activity.finishWithResult(result.getText());
    }
}

package app.chat;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import cn.cyvenor.qingchat.QingScanActivity;

import scan.DecodeListener;
import scan.DecodeResult;

/**
 * Mode 0 receives the camera-permission result as a Boolean. Other modes receive the picked image
 * Uri.
 */
public final class QrScanCallback implements ActivityResultCallback, DecodeListener {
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
                // A null Boolean throws when it is unboxed here.
                if (granted) {
                    activity.startCamera();
                } else {
                    activity.statusText.setText("未允许相机，可点击扫一扫重试或使用相册");
                }
                break;
            }
            default: {
                Uri uri = (Uri) arg;
                activity.decodingImage = false;
                // A null Uri means no image was picked, so the camera resumes. Otherwise the
                // camera stops and decoding runs on the executor.
                if (uri == null) {
                    activity.startCamera();
                } else {
                    activity.decodingImage = true;
                    activity.stopCamera();
                    activity.statusText.setText("正在识别图片…");
                    activity.executor.execute(new UiTask(activity, uri, 20));
                }
                break;
            }
        }
    }

    @Override
    public void onDecoded(DecodeResult result) {
        activity.handleResult(result.code.text);
    }
}

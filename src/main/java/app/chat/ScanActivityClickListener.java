/*
 * Handles the three clickable controls of the QingScanActivity scan screen, chosen by mode: 0
 * closes the screen, 1 pauses scanning and shows a help dialog, and any other mode toggles the
 * camera torch. The listener holds no state of its own and reads and writes fields on the
 * activity, namely dialog, barcodeView, torchOn and torchLabel. The dialog's neutral button and
 * its dismiss callback are themselves mode-coded listeners bound to the same activity.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import cn.cyvenor.qingchat.QingScanActivity;
import com.journeyapps.barcodescanner.BarcodeView;

public final class ScanActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final QingScanActivity activity;

    public ScanActivityClickListener(QingScanActivity qingScanActivity, int mode) {
        this.mode = mode;
        activity = qingScanActivity;
    }

    @Override
    public final void onClick(View view) {
        int currentMode = mode;
        QingScanActivity qingScanActivity = activity;
        switch (currentMode) {
            case 0: {
                qingScanActivity.finish();
                return;
            }
            case 1: {
                // Scanning stops before the help dialog opens, so the camera does not decode codes
                // while the dialog covers the screen.
                qingScanActivity.stopScanning();
                Dialog dialog = new AlertDialog.Builder(qingScanActivity).setTitle("扫码帮助")
                        .setMessage("保持二维码完整、光线充足。支持好友期聊号和群聊邀请；添加好友、加入群聊仍需确认。也可从相册选择二维码图片。暂不支持扫码登录。相机未授权时，可在系统设置中开启。")
                        .setPositiveButton("知道了", null)
                        .setNeutralButton("系统设置", new DialogClickListener(12, qingScanActivity)).create();
                // The dialog is stored on the activity, so other activity code can reach the open
                // dialog.
                qingScanActivity.dialog = dialog;
                dialog.setOnDismissListener(new DismissListener(18, qingScanActivity));
                dialog.show();
                return;
            }
            default: {
                // Devices without a flash only get a short toast (0 is Toast.LENGTH_SHORT), and
                // the torch state stays as it is.
                if (!qingScanActivity.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
                    Toast.makeText(qingScanActivity, "设备不支持闪光灯", 0).show();
                } else {
                    BarcodeView barcodeView = qingScanActivity.barcodeView;
                    // A click while the preview is inactive does nothing, so torchOn only flips
                    // when setTorch can act on a running camera.
                    if (barcodeView.isPreviewActive()) {
                        qingScanActivity.torchOn = !qingScanActivity.torchOn;
                        barcodeView.setTorch(qingScanActivity.torchOn);
                        // The label is set from the new torchOn value, so it always offers the
                        // opposite action to the current torch state.
                        qingScanActivity.torchLabel.setText(qingScanActivity.torchOn ? "轻触关闭" : "轻触照亮");
                    }
                }
                return;
            }
        }
    }
}

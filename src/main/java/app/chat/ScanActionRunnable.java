/*
 * Runs one of three QingScanActivity actions: picking a photo, starting the camera after a
 * permission check, or requesting /chat/me.
 */
package app.chat;

import cn.cyvenor.qingchat.QingScanActivity;

public final class ScanActionRunnable implements Runnable {
	public final int mode;

	public final QingScanActivity activity;

	public ScanActionRunnable(QingScanActivity qr, int i) {
		this.mode = i;
		this.activity = qr;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			// busy is set and the camera stopped before the picker opens.
			activity.busy = true;
			activity.stopScanning();
			activity.photoLauncher.launch("image/*");
			break;
		case 1:
			if (activity.checkSelfPermission(
					"android.permission.CAMERA") != 0) {
				activity.permissionLauncher
						.launch("android.permission.CAMERA");
			} else {
				activity.startScanning();
			}
			break;
		default:
			// Returns early while a dialog is shown or busy is set, so repeated taps send no
			// second request.
			if (activity.dialog != null
					|| activity.busy) {
				break;
			}

			activity.stopScanning();
			activity.hintView.setText("\u6b63\u5728\u52a0\u8f7d\u6211\u7684\u4e8c\u7ef4\u7801\u2026");
			activity.busy = true;
			// busy stays set after the request is sent; ResponseHandler mode 14 gets the result.
			activity.resources.get(
					"/chat/me", new ResponseHandler(14, activity));
		}
	}
}

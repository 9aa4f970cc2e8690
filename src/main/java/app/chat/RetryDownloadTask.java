/*
 * Runnable for AppUpdateManager with two roles chosen by type. Type 0 calls downloadUpdate with
 * the held UpdateInfo. Any other type replaces the current dialog with a prompt saying the
 * download is incomplete and offering a retry.
 */
package app.chat;

import android.app.AlertDialog;

public final class RetryDownloadTask implements Runnable {
    public final int type;
    public final AppUpdateManager owner;
    public final UpdateInfo argument;

    public RetryDownloadTask(int type, AppUpdateManager owner, UpdateInfo argument) {
        this.type = type;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                this.owner.downloadUpdate(argument);
                return;
            default:
                AppUpdateManager owner = this.owner;
                // The previous dialog is dismissed before the new one is built, and the new dialog
                // is stored in owner.dialog.
                owner.dismissDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);

                // The positive button hands the same UpdateInfo to a DialogChoiceListener of type
                // 0. The negative button has no listener, so it only closes the dialog.
                owner.dialog = builder.setTitle("下载暂未完成") // "Download Incomplete"

                        .setMessage("已保存可用的下载进度，重试时会继续下载并重新校验。请检查网络连接。") // "Saved available download progress; retry will continue and verify again. Please check the network connection."

                        .setNegativeButton("稍后", null) // "Later"

                        .setPositiveButton("重试下载", new DialogChoiceListener(owner, argument, 0)) // "Retry Download"

                                .show();
                return;
        }
    }
}

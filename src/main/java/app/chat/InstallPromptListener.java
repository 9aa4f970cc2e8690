/*
 * Handles the buttons of the update-install dialogs for an AppUpdateManager. Mode 0 checks the
 * downloaded file and the install permission, then either launches the package installer or shows
 * a second dialog. That dialog's positive button is a mode 3 instance, which opens the system page
 * for allowing installs. Errors end in the manager's showMessage dialog rather than an exception.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

public final class InstallPromptListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AppUpdateManager controller;

    public InstallPromptListener(AppUpdateManager base, int mode) {
        this.mode = mode;
        this.controller = base;
    }

    // mode 0: install the downloaded APK, 1 and 2: cancel, otherwise: open the unknown-sources settings
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                AppUpdateManager cur = controller;
                Context context = cur.activity;
                java.io.File file = cur.apkFile;
                // A missing file, or a path that is no longer a regular file, sends the user back
                // to download it again.
                if (file != null && file.isFile()) {
                    // Without the install permission, the installer cannot be launched. The prompt
                    // shown here is kept in progressDialog.
                    if (!context.getPackageManager().canRequestPackageInstalls()) {
                        cur.progressDialog = new AlertDialog.Builder(context)
                                .setTitle("\u5141\u8bb8\u5b89\u88c5\u66f4\u65b0")
                                .setMessage("\u5b89\u5353\u9700\u8981\u4f60\u5141\u8bb8\u671f\u804a\u5b89\u88c5\u66f4\u65b0\u3002\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e\u5e76\u5141\u8bb8\u540e\uff0c\u8fd4\u56de\u8fd9\u91cc\u7ee7\u7eed\u5b89\u88c5\u3002")
                                .setNegativeButton("\u53d6\u6d88", null)
                                .setPositiveButton("\u53bb\u8bbe\u7f6e", new InstallPromptListener(cur, 3))
                                .show();
                    } else {
                        try {
                            // FileProvider needs a provider with this authority whose configured
                            // paths cover apkFile. Otherwise getUriForFile throws
                            // IllegalArgumentException, which the catch below handles.
                            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".capture", cur.apkFile);
                            Intent install = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(fileUri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            install.setClipData(ClipData.newRawUri("QingChat update", fileUri));
                            context.startActivity(install);
                        } catch (Exception ignored) {
                            cur.showMessage("\u65e0\u6cd5\u6253\u5f00\u5b89\u88c5\u7a0b\u5e8f", "\u8bf7\u7a0d\u540e\u91cd\u65b0\u68c0\u67e5\u66f4\u65b0\uff0c\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u83b7\u53d6\u5b89\u88c5\u5305\u3002");
                        }
                    }
                } else {
                    cur.showMessage("\u8bf7\u91cd\u65b0\u4e0b\u8f7d", "\u5b89\u88c5\u5305\u5df2\u88ab\u7cfb\u7edf\u6e05\u7406\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u66f4\u65b0\u3002");
                }
            }
            // Modes 1 and 2 behave the same.
            case 1 -> {
                controller.cancel();
            }
            case 2 -> {
                controller.cancel();
            }
            default -> {
                AppUpdateManager cur = controller;
                Context context = cur.activity;
                try {
                    // installPending is set before the launch so it is already true once the
                    // settings screen opens. It is cleared again if the launch throws.
                    cur.installPending = true;
                    context.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())));
                } catch (Exception ignored) {
                    cur.installPending = false;
                    cur.showMessage("\u65e0\u6cd5\u6253\u5f00\u8bbe\u7f6e", "\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u671f\u804a\u5b89\u88c5\u672a\u77e5\u5e94\u7528\uff0c\u518d\u68c0\u67e5\u66f4\u65b0\u3002");
                }
            }
        }
    }
}

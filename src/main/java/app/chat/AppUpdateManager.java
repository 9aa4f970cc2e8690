/*
 * Runs the app update flow on the main thread and hands network and file work to one background
 * executor. check() and downloadUpdate() each take a fresh generation number and pass it to their
 * task. cancel() and close() bump that number, so isCurrent, ensureCurrent and postIfCurrent let a
 * task see that it is stale and drop its result. Open dialogs are kept in dialog and
 * progressDialog, and dismissDialog() closes both.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks release.json, downloads the package and offers the install. Every check or download gets
 * a new generation; results of an older generation are dropped.
 */
public final class AppUpdateManager {
    public final NativeChatActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because background tasks read it through isCurrent. Only the exact value a task
     * started with counts as current.
     */
    public volatile int generation;
    public volatile boolean closed;
    /**
     * Set by check() and cleared by cancel(). While it is true, any further check() is ignored.
     */
    public boolean busy;
    public boolean downloading;
    public long lastCheck;
    public AlertDialog dialog;
    public AlertDialog progressDialog;
    public File apkFile;
    public UpdateInfo releaseInfo;
    public boolean installPending;
    public PendingRunnable pendingAction;

    public AppUpdateManager(NativeChatActivity activity) {
        this.activity = activity;
    }

    /**
     * quiet: no progress dialog, no "up to date" message, errors kept silent and each version
     * offered at most once a day (the automatic check on resume). Otherwise the check was asked
     * for by the user.
     */
    public final void check(boolean quiet) {
        // A check is refused during a download, so this method never queues a check behind a
        // running download.
        if (closed || busy || downloading) {
            return;
        }
        busy = true;
        // Pre-increment, so the task gets the new value: a generation of 4 becomes 5, and the id
        // is 5.
        int id = ++generation;
        if (!quiet) {
            dismissDialog();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("检查更新")
                    .setMessage("正在检查更新…")
                    .setNegativeButton("取消", new InstallPromptListener(this, 1))
                    .setOnCancelListener(new DialogCancelListener(this, 0))
                    .show();
        }
        // The executor has a single thread, so this task waits behind any earlier task still
        // running.
        executor.execute(new UpdateCheckTask(this, id, quiet));
    }

    public final void downloadUpdate(UpdateInfo info) {
        if (closed || downloading) {
            return;
        }
        // dismissDialog() resets downloading to false, so the flag must be set after it. In the
        // reverse order the download would start with the flag cleared.
        dismissDialog();
        downloading = true;
        int id = ++generation;
        LinearLayout column = ChatUtils.createVerticalLayout(activity);
        int padding = ChatUtils.dpToPx(activity, 20.0F);
        column.setPadding(padding, padding / 2, padding, 0);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        column.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        TextView status = ChatUtils.createActivityText(activity, "正在准备下载…", 14, 0xFF3C4840);
        status.setPadding(0, padding / 2, 0, 0);
        column.addView(status);
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("正在更新")
                .setView(column)
                .setNegativeButton("取消", new InstallPromptListener(this, 1))
                .setOnCancelListener(new DialogCancelListener(this, 0))
                .show();
        // The progress dialog is stored in dialog, so dismissDialog() and the cancel button close
        // it like any other dialog.
        dialog = progress;
        executor.execute(new DownloadTask(this, info, id, bar, status, 0));
    }

    /**
     * Back from the system settings that allow installing the package: the install is offered
     * again.
     */
    public final void resumeDownload() {
        // Both fields must be set. Otherwise there is nothing to offer and the call does nothing.
        if (apkFile != null && releaseInfo != null) {
            dismissDialog();
            showReadyDialog();
        }
    }

    public final void showReadyDialog() {
        if (closed || activity.isFinishing()) {
            return;
        }
        // releaseInfo must already be set. resumeDownload() checks this before it calls here.
        UpdateInfo info = releaseInfo;
        // A leading v or V is removed from the parsed version because the message adds its own v.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("更新已就绪")
                .setMessage("期聊 v" + StyledScrollView.parseVersion(info.versionName).replaceFirst("^[vV]", "") + " 已下载并校验完成，是否立即安装？")
                .setNegativeButton("稍后", new InstallPromptListener(this, 2))
                .setPositiveButton("立即安装", new InstallPromptListener(this, 0))
                .show();
    }

    public final void showMessage(String title, String message) {
        if (closed || activity.isFinishing()) {
            return;
        }
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Closes the open update dialogs. A download ends with its progress dialog.
     */
    public final void dismissDialog() {
        // Clearing the flag here ends a download as far as the main thread is concerned, however
        // the dialog gets closed.
        downloading = false;
        AlertDialog current = dialog;
        if (current != null) {
            // The field is nulled before dismiss(), so a nested call made during dismissal finds
            // nothing left to close.
            dialog = null;
            current.dismiss();
        }
        AlertDialog prompt = progressDialog;
        if (prompt != null) {
            progressDialog = null;
            prompt.dismiss();
        }
    }

    /** Drops the running check or download; its late results are ignored. */
    public final void cancel() {
        // Every id handed out earlier now fails isCurrent. For example, a check with id 5 is
        // dropped once generation is 6.
        generation++;
        // Cleared at once, so a new check() can start even while the stale task is still running.
        busy = false;
        dismissDialog();
    }

    public final void close() {
        closed = true;
        cancel();
        pendingAction = null;
        // shutdownNow() interrupts the running task and drops any queued ones. Because closed is
        // set, isCurrent is false for every id from here on.
        executor.shutdownNow();
    }

    public final boolean isCurrent(int id) {
        return !closed && id == generation;
    }

    public final void ensureCurrent(int id) throws IOException {
        if (!isCurrent(id)) {
            // InterruptedIOException is an IOException, so a cancelled run ends through the task's
            // normal I/O error path.
            throw new InterruptedIOException("更新已取消");
        }
    }

    /** Runs action on the main thread while id is current, once the screen is resumed. */
    public final void postIfCurrent(int id, Runnable action) {
        handler.post(new PendingRunnable(this, id, action, 1));
    }

    public final HttpURLConnection openChecked(int id, String url) throws IOException {
        ensureCurrent(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed automatically, so a 3xx response reaches the caller
        // unchanged.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        return connection;
    }

    /**
     * The package must be this app, of the announced version, signed with the installed app's
     * certificates.
     */
    public final void verifyApkSignature(File file, UpdateInfo info) throws IOException {
        PackageManager manager = activity.getPackageManager();
        // From API 28 the flag asks for signing certificates in signingInfo; before that it asks
        // for the legacy signatures array. Both lookups use the same flag, so signaturesOf reads
        // the field that was filled.
        int flags = Build.VERSION.SDK_INT >= 28 ? 134217728 : 64;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed;
        try {
            installed = manager.getPackageInfo(activity.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException("无法读取当前应用签名");
        }
        // The checks run in order: package name, then version code, then certificates. The first
        // failure throws with a message meant for the user.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            throw new IOException("安装包无效，请重新下载");
        }
        if (versionCodeOf(archive) != info.versionCode) {
            throw new IOException("安装包版本不匹配");
        }
        // Arrays.equals compares element by element, so the signers must match both as a set and
        // in order.
        if (!Arrays.equals(signaturesOf(archive), signaturesOf(installed))) {
            throw new IOException("安装包签名不一致，已停止更新");
        }
    }

    public static Signature[] signaturesOf(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            // signingInfo may be null, and then null is returned instead of throwing.
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    public static long versionCodeOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /** Lower-case hex, as release.json writes sha256. */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 15 removes sign extension. For example, byte -1 gives the digits 15 and
            // 15, written "ff", and byte 10 gives "0a".
            builder.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        }
        return builder.toString();
    }
}

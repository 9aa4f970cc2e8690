/*
 * Applies one download progress snapshot to a progress bar and a status label. It does nothing
 * once the task is no longer current.
 */
package app.chat;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class ProgressUpdater implements Runnable {
    public final AppUpdateManager downloader;
    public final int taskId;
    public final long downloadedBytes;
    public final UpdateInfo download;
    public final ProgressBar progressBar;
    public final long elapsedMillis;
    public final long deltaBytes;
    public final TextView statusText;

    public ProgressUpdater(AppUpdateManager appUpdateManager, int taskId, long downloadedBytes, UpdateInfo updateInfo, ProgressBar progressBar, long elapsedMillis, long deltaBytes, TextView textView) {
        this.downloader = appUpdateManager;
        this.taskId = taskId;
        this.downloadedBytes = downloadedBytes;
        this.download = updateInfo;
        this.progressBar = progressBar;
        this.elapsedMillis = elapsedMillis;
        this.deltaBytes = deltaBytes;
        this.statusText = textView;
    }

    @Override
    public final void run() {
        if (!downloader.isCurrent(taskId)) {
            return;
        }
        // Whole percent by long division. For example, 5,242,880 of 10,485,760 bytes gives 50.
        // byteSize must be nonzero.
        final int percent = (int) (downloadedBytes * 100 / download.byteSize);
        this.progressBar.setProgress(percent);
        final long elapsedMillis = this.elapsedMillis;
        // Rate comes from bytes since the last update. For example, 512,000 bytes in 500 ms gives
        // 1000 KB/s. It is omitted when elapsedMillis is 0.
        final String rate = ((elapsedMillis > 0L) ? String.format(Locale.ROOT, " · %.0f KB/s", this.deltaBytes * 1000.0 / elapsedMillis / 1024.0) : "");
        // Once every byte has arrived, the label switches to a verifying message instead of the
        // size counts.
        final String text = ((downloadedBytes == download.byteSize) ? "正在校验安装包…" : String.format(Locale.ROOT, "正在下载 %d%%\n%.1f / %.1f MB%s", percent, downloadedBytes / 1_048_576.0, download.byteSize / 1_048_576.0, rate));
        this.statusText.setText(text);
    }
}

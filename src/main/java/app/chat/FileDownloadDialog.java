/*
 * Downloads a chat file on a background worker and hands it to an external viewer app, with the
 * dialog showing progress and errors. startDownload validates the URL and token, switches the UI
 * to a busy state and queues the work on the single worker thread. copyWithProgress streams the
 * body while enforcing a size cap and a liveness check, and posts progress back to the UI thread.
 * The volatile flags and connection are shared between the UI thread and the worker, and close()
 * stops both executors and disconnects any request in flight.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.capture.ActionCallback;
import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 文件下载与外部打开。
 */
public final class FileDownloadDialog implements AutoCloseable {

    public final NativeChatActivity activity;
    public final ChatActiveCheck alive;
    public String fileUrl;
    public String token;
    public String fileName;

    /**
     * Single-threaded, so queued download jobs run one after another, never in parallel.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean cancelled;
    public volatile boolean preparing;
    public volatile boolean closed;
    /**
     * Kept so that close() on the UI thread can disconnect a request the worker is still reading.
     */
    public volatile HttpURLConnection connection;
    /**
     * dialog, progressBar and statusText must be assigned before startDownload or showError runs,
     * because both dereference them without a null check.
     */
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView statusText;
    public Uri fileUri;

    public FileDownloadDialog(NativeChatActivity activity, ChatActiveCheck alive) {
        this.activity = activity;
        this.alive = alive;
    }

    public final boolean canShow() {
        return !closed && !activity.isFinishing() && alive.getAsBoolean();
    }

    /**
     * Lowercases the name and takes the text after its last dot; "Report.PDF" gives "pdf" and so
     * "application/pdf". A null or dotless name yields an empty extension.
     */
    public static String mimeTypeOf(String name) {
        String lower = (name == null ? "" : name).toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String ext = dot >= 0 ? lower.substring(dot + 1) : "";
        String mime = switch (ext) {
            case "pdf" -> "application/pdf";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "ppt" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "txt", "log", "csv" -> "text/plain";
            default -> null;
        };
        // Only extensions missing from the fixed table go to the platform map, and
        // "application/octet-stream" is the last fallback when that map has no entry either.
        if (mime != null) return mime;
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return guessed == null ? "application/octet-stream" : guessed;
    }

    /**
     * Prunes cache subdirectories, oldest first, once they are older than a day or the total size
     * is at or over the limit.
     */
    public static void trimCache(File root) {
        File[] dirs = root.listFiles();
        if (dirs == null) return;
        // Sorting by modification time oldest first makes the size limit remove old directories
        // before newer ones.
        Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File dir : dirs) {
            File[] children = dir.listFiles();
            if (children == null) continue;
            // Only direct children are counted; nested directories contribute just their own
            // reported length.
            for (File child : children) total += child.length();
        }
        long limit = 256L * 1024 * 1024;
        long max_age = 24L * 60 * 60 * 1000;
        for (File dir : dirs) {
            // A young directory survives only while the running total is below 256 MiB. With 300
            // MiB total and the oldest directory holding 50 MiB, that one is removed even if it is
            // fresh, the total drops to 250 MiB, and younger directories are then kept.
            if (System.currentTimeMillis() - dir.lastModified() < max_age && total < limit) continue;
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    long size = child.length();
                    // The total drops only for files actually deleted, so a failed delete keeps
                    // the limit in force for later directories.
                    if (child.delete()) total -= size;
                }
            }
            // File.delete() on a directory succeeds only when it is empty, so a directory whose
            // files could not all be removed stays in place.
            dir.delete();
        }
    }

    public static String sanitizeFileName(String name) {
        // Path separators, reserved characters and control characters each become "_", so
        // "a/b:c.pdf" turns into "a_b_c.pdf".
        String safe = name == null ? "文件" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (safe.length() > 120) {
            // The last 120 characters are kept rather than the first, so the extension survives
            // truncation.
            safe = safe.substring(safe.length() - 120);
        }
        // Empty, "." and ".." would name no file or a directory, so they are replaced by the
        // default name.
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "文件" : safe;
    }

    /**
     * Digest of name and MIME joined by a newline, as 64 lowercase hex characters; the same pair
     * always gives the same string.
     */
    public static String sha256Hex(String name, String mime) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                (name + "\n" + mime).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    public static void copyWithProgress(InputStream input, FileOutputStream output, long total,
                                        FlagSupplier alive, ActionCallback cb) throws IOException {
        // cb.target must be the owning FileDownloadDialog; any other type throws
        // ClassCastException before anything is read.
        FileDownloadDialog self = (FileDownloadDialog) cb.target;

        // 220200960 bytes is 210 MiB. The declared length is checked up front, and the byte count
        // again inside the loop, since a server may send no length at all (-1) or a wrong one.
        if (total > 220200960L) {
            throw new IOException("文件较大，请使用保存文件功能");
        }
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        long lastProgress = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked per 64 KiB chunk, so a cancel or timeout stops the copy within one read.
            if (!alive.getAsBoolean()) {
                throw new IOException("文件下载已取消或超时");
            }
            written += read;
            if (written > 220200960L) {
                throw new IOException("文件较大，请使用保存文件功能");
            }
            output.write(buffer, 0, read);
            long now = System.currentTimeMillis();
            // Progress posts are throttled to one per 200 ms; lastProgress starts at 0, so the
            // first chunk always posts.
            if (now - lastProgress > 200) {
                lastProgress = now;
                self.activity.runOnUiThread(new ProgressTask(0, self, total, written));
            }
        }
        if (!alive.getAsBoolean()) {
            throw new IOException("文件下载已取消或超时");
        }
        // An empty body always fails; the length match is checked only when a length was given, so
        // total -1 accepts any non-empty body.
        if (written == 0 || (total >= 0 && written != total)) {
            throw new IOException("文件下载不完整，请重试");
        }
        // A final post after the loop makes the bar show the completed count even if the last
        // chunk fell inside the throttle window.
        self.activity.runOnUiThread(new ProgressTask(0, self, total, written));
    }

    public static Intent buildViewIntent(Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also attached as ClipData, so the read grant flag applies to it there as well
        // as through the data field.
        intent.setClipData(ClipData.newRawUri("文件", uri));
        return intent;
    }

    public final void startDownload() {
        // preparing blocks a second start while one is underway, and it is not cleared here or in
        // showError.
        if (!canShow() || preparing) return;
        if (!ChatUtils.isTrustedUrl(fileUrl)) {
            showError("文件地址无效");
            return;
        }
        if (token == null || token.isEmpty()) {
            showError("登录已失效，请重新登录后打开");
            return;
        }
        // cancelled is reset so a previous cancellation does not abort the new attempt.
        preparing = true;
        cancelled = false;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        statusText.setText("正在准备文件…");
        // The positive button stays disabled until showError re-enables it.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        // Kind 15 selects this download job in the dispatcher; it runs on the worker thread, not
        // the UI thread.
        worker.execute(new TaskDispatcher(15, this));
    }

    public final void showError(String message) {
        progressBar.setVisibility(View.GONE);
        // A null message falls back to a generic "open failed, retry" text.
        statusText.setText(message == null ? "文件打开失败，请重试" : message);
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
    }

    @Override
    public final void close() {
        // Idempotent: repeated calls return at once, so executors and permissions are released
        // only once.
        if (closed) return;
        closed = true;
        // The volatile field is read once into a local so that a concurrent change cannot make the
        // null check and the disconnect see different connections.
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        if (dialog != null) dialog.dismiss();

        if (fileUri != null) {
            // Withdraws the read permission granted to the viewer app for the last file opened.
            activity.revokeUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // shutdownNow interrupts running jobs and drops queued ones, and neither executor can
        // accept work afterwards.
        worker.shutdownNow();
        scheduler.shutdownNow();
    }
}

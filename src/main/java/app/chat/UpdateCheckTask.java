/*
 * Runnable that fetches the release JSON, builds an UpdateInfo from it plus the package name, SDK
 * level and current time, reads the app's own PackageInfo and posts ChatActionTask kind 0 back
 * through the updater. Every post goes through postIfCurrent with requestId, and the read loop
 * calls ensureCurrent, so each step stays tied to this check's id. Any exception ends in
 * FlagResetter posts, and the connection is disconnected on every path once it has been opened.
 */
package app.chat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.capture.CaptureDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final boolean fromUser;
    public final int requestId;
    public final AppUpdateManager updater;

    public UpdateCheckTask(AppUpdateManager updater, int requestId, boolean fromUser) {
        this.updater = updater;
        this.requestId = requestId;
        this.fromUser = fromUser;
    }

    @Override
    public final void run() {
        Context context = this.updater.activity;
        int requestId = this.requestId;
        boolean fromUser = this.fromUser;
        HttpURLConnection connection = null;
        try {
            // The timestamp query makes every request URL different, so an HTTP cache cannot
            // answer with an older release file.
            connection = this.updater.openChecked(requestId, ApiClient.origin() + "/desktop/windows/android/direct/release.json?t=" + System.currentTimeMillis());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Stops the download once this request is no longer the current one
                    this.updater.ensureCurrent(requestId);
                    // Release info is capped at 16 KB
                    if (output.size() + read > 16384) {
                        // Exactly 16384 bytes is still accepted; 14336 buffered plus a 4096-byte
                        // read gives 18432 and fails. This exception lands in the catch below like
                        // any other failure.
                        throw new IOException("更新信息过大");
                    }
                    output.write(buffer, 0, read);
                }
            }
            UpdateInfo info = new UpdateInfo(new JSONObject(output.toString(StandardCharsets.UTF_8.name())), context.getPackageName(), Build.VERSION.SDK_INT, System.currentTimeMillis());
            // The PackageManager flag depends on the SDK level, with 28 as the split; an unknown
            // package name throws and also reaches the catch.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? 134217728 : 64);
            this.updater.postIfCurrent(requestId, new ChatActionTask(this.updater, info, packageInfo, fromUser, 0));
        } catch (Exception error) {
            // With the flag set (the quiet check on resume) a failure only resets state; a check the
            // user asked for also shows the error through CaptureDispatcher.
            if (fromUser) {
                this.updater.postIfCurrent(requestId, new FlagResetter(this.updater, 0));
            } else {
                this.updater.postIfCurrent(requestId, new FlagResetter(this.updater, 1));
                this.updater.postIfCurrent(requestId, new CaptureDispatcher(this.updater, error, 23));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package app.chat;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens the package URL for a download of the given generation, asking for the bytes from start
 * on when part of the file is already on disk.
 */
public final class UpdateDownloadListener {
    public final int generation;
    public final AppUpdateManager owner;
    public final UpdateInfo info;

    public UpdateDownloadListener(int generation, AppUpdateManager owner, UpdateInfo info) {
        this.generation = generation;
        this.owner = owner;
        this.info = info;
    }

    public final HttpURLConnection open(long start) throws IOException {
        HttpURLConnection connection = owner.openChecked(generation, info.url);
        if (start > 0L) {
            connection.setRequestProperty("Range", "bytes=" + start + "-");
        }
        return connection;
    }
}

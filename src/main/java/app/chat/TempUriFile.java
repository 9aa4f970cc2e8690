/*
 * Pairs a Uri with a file and deletes the file on close, so try-with-resources cleans up.
 */
package app.chat;

import android.net.Uri;

import java.io.File;

public final class TempUriFile implements AutoCloseable {
    public final Uri uri;
    public final File file;

    public TempUriFile(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    @Override
    public final void close() {
        if (file != null) file.delete();
    }
}

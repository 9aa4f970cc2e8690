// Stand-in for CameraX's Recording (camera-video): CameraX is not served by any registry. Only the
// members the code calls.
package androidx.camera.video;

import android.net.Uri;

import androidx.core.util.Consumer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * A recording in progress. Closing it writes a small placeholder MP4 to the output file and
 * reports the recording finalized to the listener, on the listener's executor.
 */
public final class Recording implements AutoCloseable {
    /** The start of an MP4 file: an ftyp box. */
    private static final byte[] PLACEHOLDER_MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    public final r0.m_2 outputOptions;
    public final Executor executor;
    public final Consumer listener;
    public boolean closed;

    public Recording(r0.m_2 outputOptions, Executor executor, Consumer listener) {
        this.outputOptions = outputOptions;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        int error = VideoRecordEvent.ERROR_NONE;
        try (FileOutputStream out = new FileOutputStream(outputOptions.file)) {
            out.write(PLACEHOLDER_MP4);
        } catch (IOException e) {
            error = VideoRecordEvent.ERROR_UNKNOWN;
        }
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(Uri.fromFile(outputOptions.file), error);
        executor.execute(() -> listener.accept(event));
    }
}

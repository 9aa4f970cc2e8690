/*
 * Opens one of two allowed chat event streams on its own single-thread executor and shuts it down
 * on close. The work runs as TaskRunnable mode 6 with this client, the path and the callback.
 * connection and closed are volatile so that writes on one thread are seen on the other.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;

import app.media.TaskRunnable;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventStreamClient implements AutoCloseable {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile HttpURLConnection connection;
    public volatile boolean closed;

    public EventStreamClient(String path, ChatStateCallback callback) {
        // Any other path throws before work is queued.
        if (!path.equals("/api/chat/events") && !path.equals("/api/chat/calls/events")) {
            throw new IllegalArgumentException("Unsupported event stream");
        }
        executor.execute(new TaskRunnable(this, path, callback, 6));
    }

    @Override
    public final void close() {
        // Sets closed first, then disconnects any open connection, interrupts the worker with
        // shutdownNow and drops posted main-thread callbacks.
        closed = true;
        if (connection != null) connection.disconnect();
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }
}

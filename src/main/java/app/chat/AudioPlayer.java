package app.chat;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays one voice message at a time. Each request takes the current generation; stop() bumps it,
 * so a download, a preparation or an animation step of an earlier request finds it changed and
 * does nothing. The tapped message's text shows a playing indicator and gets its own text back
 * when playback stops.
 */
public final class AudioPlayer implements AutoCloseable {
    public final NativeChatActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int generation;
    public String activeTag = "";
    public TextView activeView;
    public String idleText = "";
    public volatile HttpURLConnection connection;
    public File tempFile;
    public AudioFocusRequest focusRequest;
    public MediaPlayer player;
    public int step;

    public AudioPlayer(NativeChatActivity activity) {
        this.activity = activity;
    }

    public final void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
        if (focusRequest != null) {
            activity.getSystemService(AudioManager.class).abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
        // A recycled row that now shows another message keeps its text.
        if (activeView != null && activeTag.equals(activeView.getTag())) {
            activeView.setText(idleText);
        }
        activeView = null;
        activeTag = "";
        step = 0;
    }

    /** Advances the playing indicator every 400 ms while this generation plays. */
    public final void animateStep(final int gen) {
        if (gen != generation || player == null || activeView == null || !activeTag.equals(activeView.getTag())) return;
        step = step % 3 + 1;
        activeView.setText("播放中" + "···".substring(0, step));
        handler.postDelayed(() -> animateStep(gen), 400L);
    }

    @Override
    public final void close() {
        stop();
        final HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        executor.shutdownNow();
    }
}

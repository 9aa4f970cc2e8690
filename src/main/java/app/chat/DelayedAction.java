package app.chat;

import android.widget.Toast;

/**
 * Runs on the main thread after background work. kind 1: a voice download failed; the message
 * stops and a toast shows, unless a newer request has taken over meanwhile.
 */
public final class DelayedAction implements Runnable {
    public final Object target;
    public final int token;
    public final int kind;

    public DelayedAction(Object target, int token, int kind) {
        this.target = target;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AudioPlayer player = (AudioPlayer) target;
        if (token == player.generation) {
            player.stop();
            Toast.makeText(player.activity, "语音播放失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Forwards a MediaPlayer error to the VideoPlayer only if this listener's play id still equals the
 * player's generation, so stale playback errors are ignored.
 */
package app.chat;

import android.media.MediaPlayer;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlayer audioPlayer;
    public final int playId;

    public AudioErrorListener(VideoPlayer player, int id) {
        audioPlayer = player;
        playId = id;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        if (playId == audioPlayer.generation) audioPlayer.showLoadError();
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}

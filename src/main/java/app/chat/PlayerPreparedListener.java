/*
 * Prepared-callback for one AudioPlayer playback attempt. It starts the MediaPlayer, runs the
 * voice-heard callback and starts the animation step. It does this only when the token it captured
 * still matches the player's generation.
 */
package app.chat;

import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VoiceHeardMarker callback;
    public final AudioPlayer player;
    public final int token;

    public PlayerPreparedListener(AudioPlayer audioPlayer, int i, VoiceHeardMarker voiceHeardMarker) {
        this.player = audioPlayer;
        this.token = i;
        this.callback = voiceHeardMarker;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        AudioPlayer audioPlayer = this.player;
        int i = this.token;
        VoiceHeardMarker voiceHeardMarker = this.callback;
        // Only start if no newer playback was requested meanwhile.
        if (i == audioPlayer.generation) {
            mediaPlayer.start();
            // The marker runs after start, so only playback that actually began gets marked heard.
            voiceHeardMarker.run();
            audioPlayer.animateStep(i);
        }
    }
}

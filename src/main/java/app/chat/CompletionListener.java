/*
 * Reacts to a MediaPlayer finishing playback in one of three ways chosen by mode, with target cast
 * to the matching owner. The owner is a live demo screen, a tip presenter or an audio player.
 */
package app.chat;

import android.media.MediaPlayer;
import android.view.View;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final Object target;

    public CompletionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) target;
                // Reports watch progress first, then resets the play button and shows the overlay
                // so playback can be restarted.
                liveDemoActivity.reportWatchProgress();
                liveDemoActivity.playButton.setText("▶");
                liveDemoActivity.playOverlay.setVisibility(View.VISIBLE);
                break;
            case 1:
                TipPresenter tipPresenter = (TipPresenter) target;
                // The presenter's reference is cleared only if it still points at this player, so
                // a newer player assigned since then is kept. The finished player is released
                // either way.
                if (tipPresenter.player == mediaPlayer) {
                    tipPresenter.player = null;
                }
                mediaPlayer.release();
                break;
            default:
                AudioPlayer audioPlayer = (AudioPlayer) target;
                audioPlayer.stop();
                break;
        }
    }
}

package app.chat;

import android.media.MediaPlayer;

/** A player's completion listener: if it still belongs to the current generation, resets the play icon and shows the controls. */
public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final VideoPlayer owner;
    public final int index;

    public CompletionHandler(VideoPlayer owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onCompletion(MediaPlayer completed) {
        // Only the listener whose index still matches the owner's generation acts, so completions
        // from earlier players change nothing.
        if (index == owner.generation) {
            owner.updatePlayIcon(false);
            owner.setControlsVisible(true);
        }
    }
}

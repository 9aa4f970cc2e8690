/*
 * Shows or hides the host player's status text as a MediaPlayer starts and ends buffering
 * (MEDIA_INFO_BUFFERING_START 701 and MEDIA_INFO_BUFFERING_END 702). An event is applied only when
 * the token captured at construction still equals host.generation, so a callback from an earlier
 * playback leaves the current hint alone.
 */
package app.chat;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Shows/hides the "缓冲中…" hint while MediaPlayer signals buffering state changes.
 */
public final class BufferingInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoPlayer host;
    public final int token;

    public BufferingInfoListener(VideoPlayer host, int token) {
        this.host = host;
        this.token = token;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int what, int extra) {
        VideoPlayer host = this.host;
        int mPlayCount = host.generation;
        if (token == mPlayCount) {
            if (what == 701) {
                host.statusText.setText("缓冲中…");
                host.statusText.setVisibility(View.VISIBLE);
            } else if (what == 702) {
                host.statusText.setVisibility(View.GONE);
            }
        }
        // Returning false marks the info event as not handled by this listener.
        return false;
    }
}

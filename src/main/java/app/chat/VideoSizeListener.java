/*
 * Copies a new video size into its VideoPlayer and recomputes the transform, but only while the
 * token still equals the player's generation, so size events from an older playback are ignored.
 */
package app.chat;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoPlayer host;
    public final int token;

    public VideoSizeListener(VideoPlayer host, int token) {
        this.host = host;
        this.token = token;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer ignored, int width, int height) {
        if (token == host.generation) {
            host.videoWidth = width;
            host.videoHeight = height;
            host.updateTransform();
        }
    }
}

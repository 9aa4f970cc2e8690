/*
 * MediaPlayer info listener for LiveDemoActivity. When video rendering starts, it removes the
 * cover and play overlays so the video is shown.
 */
package app.chat;

import android.media.MediaPlayer;
import android.view.View;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class LiveInfoListener implements MediaPlayer.OnInfoListener {

    public final LiveDemoActivity activity;

    public LiveInfoListener(LiveDemoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        LiveDemoActivity liveDemoActivity = this.activity;
        // The first rendered video frame hides both overlays.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            liveDemoActivity.coverLayer.setVisibility(View.GONE);
            liveDemoActivity.playOverlay.setVisibility(View.GONE);
            return false;
        }
        // Every path returns false, so no info event is reported as handled.
        return false;
    }
}

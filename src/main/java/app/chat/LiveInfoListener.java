package app.chat;

import android.media.MediaPlayer;

import cn.cyvenor.qingchat.LiveDemoActivity;

/**
 * Reacts to player info events and never marks them handled.
 */
public final class LiveInfoListener implements MediaPlayer.OnInfoListener {

    public final LiveDemoActivity activity;

    public LiveInfoListener(LiveDemoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        LiveDemoActivity liveDemoActivity = this.activity;
        // 3 is MEDIA_INFO_VIDEO_RENDERING_START, the first rendered video frame; 8 is View.GONE,
        // which hides both overlays.
        if (what == 3) {
            liveDemoActivity.coverLayer.setVisibility(8);
            liveDemoActivity.playOverlay.setVisibility(8);
            return false;
        }
        return false;
    }
}

/*
 * MediaPlayer prepared callback with two roles chosen by type. Type 0 loops a plain VideoView and
 * starts it. Any other type initialises LiveDemoActivity's playback state once the media is ready.
 * It stores the player, records the aspect ratio, restores a saved position, matches volume to the
 * keyboard state, and starts playback if it was held back.
 */
package app.chat;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

import cn.cyvenor.qingchat.ChatCaptureActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;

import org.json.JSONObject;

public final class VideoPreparedListener2 implements MediaPlayer.OnPreparedListener {
    public final int type;
    public final KeyEvent.Callback target;

    public VideoPreparedListener2(KeyEvent.Callback target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int intExtra;
        int type = this.type;
        KeyEvent.Callback target = this.target;
        switch (type) {
            case 0:
                VideoView videoView = (VideoView) target;

                mediaPlayer.setLooping(true);
                videoView.start();
                return;
            default:
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) target;

                liveDemoActivity.mediaPlayer = mediaPlayer;
                liveDemoActivity.videoPrepared = true;
                // The aspect ratio is updated only for positive dimensions, which avoids dividing
                // by zero. For example, 1920×1080 gives about 1.78 before relayout runs.
                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                    liveDemoActivity.aspectRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
                    liveDemoActivity.relayout();
                }
                intExtra = liveDemoActivity.getIntent().getIntExtra("resumeMs", 0);
                // A resumeMs extra is applied only when it is positive, the duration is known, and
                // liveInfo's playbackType is "video". The seek is clamped to the duration, so
                // 90000 against a 60000 duration seeks to 60000. The extra is then removed so a
                // later prepare does not seek again.
                if (intExtra > 0 && mediaPlayer.getDuration() > 0) {
                    JSONObject liveInfo = liveDemoActivity.liveInfo;
                    if (liveInfo != null && liveInfo.optString("playbackType").equals("video")) {

                        liveDemoActivity.videoView.seekTo(Math.min(intExtra, mediaPlayer.getDuration()));
                        liveDemoActivity.getIntent().removeExtra("resumeMs");
                    }
                }

                boolean keyboardShown = liveDemoActivity.keyboardShown;
                // Audio is fully muted while the keyboard is shown and at full volume otherwise.
                mediaPlayer.setVolume(keyboardShown ? 0f : 1f, keyboardShown ? 0f : 1f);
                liveDemoActivity.statusText.setText("");
                // Playback starts here only when paused is set and the activity is resumed, and
                // paused is cleared first.
                if (liveDemoActivity.paused && liveDemoActivity.resumed) {
                    liveDemoActivity.paused = false;
                    liveDemoActivity.videoView.start();
                    return;
                }
        }
    }
}

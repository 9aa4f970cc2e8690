/*
 * MediaPlayer error listener for two targets: kind 0 resets a LiveDemoActivity to not prepared and
 * not paused and shows a tap-to-retry message; any other kind stops an AudioPlayer and shows a
 * short failure toast.
 */
package app.chat;

import android.media.MediaPlayer;
import android.widget.Toast;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public PlaybackErrorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (this.kind) {
            case 0: {
                LiveDemoActivity activity = (LiveDemoActivity) this.target;
                activity.videoPrepared = false;
                activity.paused = false;
                activity.statusText.setText("视频暂时无法播放，点击播放重试");
                break;
            }
            default: {
                AudioPlayer player = (AudioPlayer) this.target;
                player.stop();
                Toast.makeText(player.activity, "语音播放失败，请重试", 0).show();
                break;
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}

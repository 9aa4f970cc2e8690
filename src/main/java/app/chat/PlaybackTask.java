/*
 * Performs one video-player action chosen by kind: hide the controls, toggle playback, release the
 * player, or flip the screen orientation.
 */
package app.chat;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public final class PlaybackTask implements Runnable {
    public final VideoPlayer player;
    public final int kind;
    public PlaybackTask(VideoPlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0:
                player.setControlsVisible(false); break;
            case 1:
                // An unprepared player is prepared instead of toggled. Within 100 ms of the end,
                // playback restarts from zero: duration 60000 with position 59950 seeks to 0
                // before play(). An IllegalStateException from the media player shows the load
                // error.
                if (!player.prepared) { player.prepare(); }
                else { try { if (player.mediaPlayer.isPlaying()) { player.pause(); } else { if (player.mediaPlayer.getCurrentPosition() >= player.mediaPlayer.getDuration() - 100) { player.mediaPlayer.seekTo(0); } player.play(); } } catch (IllegalStateException e) { player.showLoadError(); } } break;
            case 2:
                player.release(); break;
            default:
                // Landscape switches to portrait, and any other orientation to sensor landscape.
                // The controls are then shown again.
                player.activity.setRequestedOrientation(player.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); player.setControlsVisible(true);
        }
    }
}

/*
 * Audio focus listener shared by three players, where kind decides how target is cast and what a
 * focus loss does: 0 for a CallActivity, 1 for a VideoPlayer, anything else for an AudioPlayer.
 * target must match kind or the cast throws ClassCastException.
 */
package app.chat;

import android.media.AudioManager;

import cn.cyvenor.qingchat.CallActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                CallActivity activity = (CallActivity) target;
                // -1: focus lost, -2: focus lost transiently
                if (focusChange == -1 || focusChange == -2) {
                    // The call does not act inline; it posts CallActionRunnable kind 4 to the
                    // activity's main handler.
                    activity.mainHandler.post(new CallActionRunnable(activity, 4));
                }
                return;
            }
            case 1: {
                VideoPlayer player = (VideoPlayer) target;
                // Any negative change counts here, so unlike the call case a duckable loss also
                // pauses the video.
                if (focusChange < 0) {
                    player.pause();
                }
                return;
            }
            default: {
                AudioPlayer player = (AudioPlayer) target;
                if (focusChange < 0) {
                    player.stop();
                }
                return;
            }
        }
    }
}

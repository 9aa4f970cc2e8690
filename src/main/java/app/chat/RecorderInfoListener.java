/*
 * Stops the voice recorder when MediaRecorder reports that the maximum duration was reached,
 * passing along its current cancelled flag; other info codes are ignored.
 */
package app.chat;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final VoiceRecorder recorder;

    public RecorderInfoListener(VoiceRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onInfo(MediaRecorder currentRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            recorder.stopRecording(recorder.cancelled);
        }
    }
}

/*
 * Records a voice message and then delivers the file to a callback or discards it. The recorder,
 * its output file and a progress dialog are held between the start of recording and stopRecording.
 * stopRecording decides whether to send. close releases everything and deletes any file still
 * held.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class VoiceRecorder implements AutoCloseable {
    public final Activity activity;
    public final ChatActionConsumer callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaRecorder recorder;
    public File recordFile;
    public Dialog dialog;
    public TextView hintView;
    public long startTime;
    /**
     * Read by updateTimer to switch the hint to the cancel message.
     */
    public boolean cancelled;

    public VoiceRecorder(Activity activity, ChatActionConsumer callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final void stopRecording(boolean cancelled) {
        if (recorder == null) return;
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // Sends only when not cancelled and at least 1000 ms have passed. A stop that throws also
        // cancels sending.
        boolean send = !cancelled && elapsed >= 1000;
        try { recorder.stop(); } catch (Exception ignored) { send = false; }
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        // Ends the self-reposting updateTimer loop.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        File file = recordFile;
        // The field is cleared before handing the file off, so a later close() cannot delete a
        // file given to the callback.
        recordFile = null;
        if (send) {
            // Rounds to the nearest second and clamps to the range 1 to 60. So 2499 ms gives 2,
            // 2500 ms gives 3, and 75 s is named 60.
            long seconds = Math.min(60, Math.max(1, (elapsed + 500) / 1000));
            File target = new File(file.getParentFile(), "语音-" + seconds + "秒-" + System.currentTimeMillis() + ".m4a");
            // If the rename fails, the file is sent under its original name.
            callback.accept(file.renameTo(target) ? target : file);
        } else {
            if (file != null) file.delete();
            // A user cancel discards silently. A recording that was too short or whose stop failed
            // shows the toast.
            if (!cancelled) {
                Toast.makeText(activity, "说话时间太短", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Refreshes the recording hint every 100 ms while recording.
    public final void updateTimer() {
        // Stops rescheduling once the recorder has been released.
        if (recorder == null) return;
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        hintView.setText(cancelled ? "松开手指，取消发送"
                : "● 正在录音  " + seconds + "秒\n松开发送，上滑取消");
        // Reposts itself, so one call starts the loop. removeCallbacksAndMessages in stopRecording
        // or close ends it.
        handler.postDelayed(this::updateTimer, 100);
    }

    @Override
    public final void close() {
        handler.removeCallbacksAndMessages(null);
        // Unlike stopRecording, close releases the recorder without stopping it and always deletes
        // a file still held.
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (recordFile != null) {
            recordFile.delete();
            recordFile = null;
        }
    }
}

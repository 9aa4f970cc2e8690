package capture;

import android.os.SystemClock;

import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import app.chat.PeriodicUiTask;

import cn.cyvenor.qingchat.ChatCaptureActivity;

/**
 * Receives the events of a recording. Kind 2 is the in-app camera's long-press video: the start
 * begins the seconds counter, the end shows the video for review or reports the failure.
 */
public final class ActivityAction implements Consumer {
    public final int kind;
    public final Object target;

    public ActivityAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 2: {
                ChatCaptureActivity activity = (ChatCaptureActivity) target;
                VideoRecordEvent event = (VideoRecordEvent) obj;
                if (event instanceof VideoRecordEvent.Start) {
                    activity.recordStartTime = SystemClock.elapsedRealtime();
                    activity.mainHandler.post(new PeriodicUiTask(1, activity));
                } else if (event instanceof VideoRecordEvent.Finalize) {
                    // The tick stops once recording is null.
                    activity.recording = null;
                    // A cancelled gesture or a failed recording keeps nothing.
                    if (((VideoRecordEvent.Finalize) event).hasError() || activity.recordingStopped) {
                        activity.onCaptureFailed();
                    } else {
                        activity.showPreview(true);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}

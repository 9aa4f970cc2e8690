/*
 * Runs one of three steps on a capture screen, chosen by mode: 0 starts video recording after a
 * long press, 1 closes the activity, and any other value discards the captured file and rebuilds
 * the activity. The code keeps no state of its own. It reads and writes the activity's flags and
 * fields, so the activity sees the result of each step.
 */
package app.chat;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import capture.ActivityAction;

import cn.cyvenor.qingchat.ChatCaptureActivity;

public final class CaptureAction implements Runnable {
    public final ChatCaptureActivity activity;
    public final int mode;

    public CaptureAction(ChatCaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Recording starts only in recording mode and when no capture is running;
                // otherwise this branch does nothing. longPressTriggered is set before the
                // permission check, so it is true even when the request below returns early.
                if (activity.recordingActive && !activity.capturing) {
                    activity.longPressTriggered = true;
                    // Without microphone access the user sees a hint and both permissions are
                    // requested together. The method returns before capturing is set, so the next
                    // long press tries again from the start.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        activity.hintText.setText("录像需要麦克风权限，请允许后重新长按");
                        activity.permissionRequester.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                        return;
                    }
                    // capturing is set before the camera is bound, so a second trigger during
                    // setup fails the guard above.
                    activity.capturing = true;
                    activity.recordingStopped = false;
                    try {
                        // The camera must be bound in video mode before videoCapture is checked.
                        // If it is still null, cleanup goes to onCaptureFailed.
                        activity.bindCamera(true);
                        if (activity.videoCapture == null) {
                            activity.onCaptureFailed();
                            return;
                        }
                        // The ".mp4" file is stored on the activity so the discard branch can
                        // delete it later.
                        activity.outputFile = activity.createCaptureFile(".mp4");
                        r0.b0_2 recorder = (r0.b0_2) activity.videoCapture.I();
                        p.i_2 builder = new p.i_2(activity.outputFile);
                        p.i_2.Internal settings = builder.c;
                        // 30 MiB size limit and 60 second duration limit.
                        settings.b = 31457280L;
                        settings.c = 60000L;
                        r0.m_2 options = builder.c();
                        o.f2_2 session = new o.f2_2(activity, recorder, options);
                        session.b();
                        // The returned handle is kept in activity.recording. Recording events are
                        // delivered on the activity's main-thread executor to an ActivityAction
                        // built with code 2.
                        activity.recording = session.a(ContextCompat.getMainExecutor(activity), new ActivityAction(2, activity));
                    } catch (Exception ignored) {
                        activity.onCaptureFailed();
                    }
                }
                break;
            case 1:
                activity.finish();
                break;
            default:
                // Delete the file before clearing the reference; once it is null the file could no
                // longer be found. recreate then rebuilds the activity from scratch.
                if (activity.outputFile != null) activity.outputFile.delete();
                activity.outputFile = null;
                activity.recreate();
                break;
        }
    }
}

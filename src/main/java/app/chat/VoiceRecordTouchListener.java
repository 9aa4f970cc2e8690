/*
 * Handles touches for two views, chosen by mode. In mode 0 it runs press-and-hold voice messages.
 * A press checks upload state and microphone permission, replaces any earlier VoiceRecorder,
 * starts a MediaRecorder into a cache file and shows a floating hint dialog. Dragging more than 64
 * dp upward marks the clip as cancelled; release stops it using the same distance test, and a
 * system cancel closes the recorder. The activity's voiceRecording flag and touchStartY carry
 * state between these events. Any other mode only hides the attach panel on press and lets the
 * touch pass on.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;

public final class VoiceRecordTouchListener implements View.OnTouchListener {
    /**
     * 0 selects voice-button handling; any other value selects the attach-panel dismiss behavior.
     */
    public final int mode;
    public final NativeChatActivity activity;

    public VoiceRecordTouchListener(NativeChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int mode = this.mode;
        NativeChatActivity activity = this.activity;
        // Reset on each event, so during a move it reflects only the current drag distance.
        boolean cancel = false;
        switch (mode) {
            case 0:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press during an upload only shows a toast; no recorder is created and
                        // voiceRecording keeps its previous value.
                        if (activity.uploading) {
                            activity.toast("文件正在上传，请稍候");
                            break;
                        }

                        // Without microphone permission, the current conversation id is saved and
                        // a permission request is launched; this press records nothing.
                        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            activity.voiceConversationId = activity.currentConversationId();
                            activity.videoLauncher.launch(android.Manifest.permission.RECORD_AUDIO);

                            break;
                        }

                        activity.audioPlayer.stop();
                        // Saved so later MOVE and UP events can measure how far the finger has
                        // moved up from the press point.
                        activity.touchStartY = event.getRawY();

                        if (activity.uploading) {
                            activity.toast("文件正在上传，请稍候");
                        } else {
                            // Any earlier recorder is closed before the field is overwritten, so
                            // its resources are released before the new one is created.
                            if (activity.voiceRecorder != null) {
                                activity.voiceRecorder.close();
                            }

                            activity.voiceRecording = false;

                            if (activity.voiceButton != null) {
                                activity.voiceButton.setText("按住说话");
                            }

                            if (activity.audioPlayer != null) {
                                activity.audioPlayer.stop();
                            }

                            // The consumer is built with the user id and conversation id current
                            // at press time.
                            activity.voiceRecorder = new VoiceRecorder(
                                    activity,
                                    new ChatActionConsumer(
                                            activity,
                                            0,
                                            activity.currentUserId(),
                                            activity.currentConversationId()
                                    )
                            );
                        }

                        // Starts recording into a cached temp file and shows the floating hint dialog.
                        VoiceRecorder recorder = activity.voiceRecorder;
                        boolean started = false;
                        if (recorder != null) {
                            // Permission is checked again on the recorder's own activity; if it is
                            // missing, nothing starts and started stays false.
                            Context context = recorder.activity;
                            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    // Each recording gets a unique voice-*.m4a temp file in the
                                    // cache's capture folder; mkdirs does nothing harmful when the
                                    // folder already exists.
                                    File captureDir = new File(context.getCacheDir(), "capture");
                                    captureDir.mkdirs();
                                    recorder.recordFile = File.createTempFile("voice-", ".m4a", captureDir);

                                    MediaRecorder mediaRecorder;
                                    // On API 31 and above, the recorder is created with the
                                    // context through SdkCompat. Older versions use the
                                    // no-argument constructor.
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        mediaRecorder = SdkCompat.createMediaRecorder(context);
                                    } else {
                                        mediaRecorder = new MediaRecorder();
                                    }
                                    recorder.recorder = mediaRecorder;
                                    // MediaRecorder requires this order: source, output format,
                                    // encoder and its settings, output file, then prepare and
                                    // start. Any other order throws IllegalStateException, which
                                    // the catch below handles.
                                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                    recorder.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                    recorder.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                    // Records AAC at 48 kbit/s and 22.05 kHz, capped at 60 000 ms.
                                    // Reaching the cap is one of the info events delivered to
                                    // RecorderInfoListener.
                                    recorder.recorder.setAudioEncodingBitRate(48000);
                                    recorder.recorder.setAudioSamplingRate(22050);
                                    recorder.recorder.setMaxDuration(60000);
                                    recorder.recorder.setOutputFile(recorder.recordFile.getAbsolutePath());
                                    recorder.recorder.setOnInfoListener(new RecorderInfoListener(recorder));
                                    recorder.recorder.prepare();
                                    recorder.recorder.start();
                                    // elapsedRealtime is monotonic, so the measured duration is
                                    // not affected by wall-clock changes.
                                    recorder.startTime = SystemClock.elapsedRealtime();

                                    recorder.hintView = new TextView(context);
                                    recorder.hintView.setTextColor(Color.WHITE);
                                    recorder.hintView.setTextSize(18f);
                                    recorder.hintView.setGravity(Gravity.CENTER);
                                    recorder.hintView.setPadding(32, 32, 32, 32);

                                    GradientDrawable background = new GradientDrawable();
                                    background.setColor(0xee173f35);
                                    background.setCornerRadius(20f);
                                    recorder.hintView.setBackground(background);

                                    // The hint dialog cannot be dismissed by back, and its window
                                    // neither takes focus nor receives touches, so the ongoing
                                    // gesture keeps reaching the voice button. Its background is
                                    // transparent and the dimming is removed.
                                    recorder.dialog = new Dialog(context);
                                    recorder.dialog.setContentView(recorder.hintView);
                                    recorder.dialog.setCancelable(false);

                                    Window window = recorder.dialog.getWindow();
                                    if (window != null) {
                                        window.setBackgroundDrawableResource(android.R.color.transparent);
                                        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    }

                                    recorder.dialog.show();
                                    recorder.updateTimer();
                                    started = true;
                                } catch (Exception e) {
                                    // Any failure during setup closes the recorder, shows a
                                    // microphone-busy toast and leaves started false.
                                    recorder.close();
                                    Toast.makeText(context, "无法录音，请检查麦克风是否被占用", Toast.LENGTH_SHORT).show();
                                    started = false;
                                }
                            }
                        }

                        // voiceRecording mirrors whether starting succeeded; the state, button
                        // text and haptic feedback change only on success.
                        activity.voiceRecording = started;

                        if (activity.voiceRecording) {
                            if (activity.composingIndicator != null) {
                                activity.composingIndicator.setState("recording");
                            }

                            activity.voiceButton.setText("松开发送，上滑取消");
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (activity.voiceRecording) {
                            // The finger must be more than 64 dp above the press point. With
                            // dp(64) = 176 px, a press at y 1500 counts as cancelling once y drops
                            // below 1324.
                            if (activity.touchStartY - event.getRawY() > activity.dp(64)) {
                                cancel = true;
                            }

                            // Updated on every move, so sliding back down clears the cancel state
                            // before release.
                            activity.voiceRecorder.cancelled = cancel;
                            activity.voiceButton.setText(cancel ? "松开取消" : "松开发送，上滑取消");
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (activity.composingIndicator != null) {
                            activity.composingIndicator.setState("idle");
                        }

                        if (activity.voiceRecording) {
                            activity.voiceRecording = false;
                            // Release decides again from the final position with the same 64 dp
                            // test instead of reading the cancelled flag.
                            activity.voiceRecorder.stopRecording(activity.touchStartY - event.getRawY() > activity.dp(64));
                        }

                        // The text resets and performClick runs on every release, even when
                        // recording never started, so accessibility click handling still fires.
                        activity.voiceButton.setText("按住说话");
                        view.performClick();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        if (activity.composingIndicator != null) {
                            activity.composingIndicator.setState("idle");
                        }

                        // A system cancel never goes through stopRecording: the recorder is only
                        // closed.
                        activity.voiceRecording = false;
                        if (activity.voiceRecorder != null) {
                            activity.voiceRecorder.close();
                        }
                        activity.voiceButton.setText("按住说话");
                        break;
                }

                // Mode 0 consumes every event so the voice button receives the whole gesture.
                return true;

            default:
                // Hides the attach panel on a press and returns false so the touched view still
                // handles the event normally.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    View overlay = activity.attachPanelLayout;
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                }

                return false;
        }
    }
}

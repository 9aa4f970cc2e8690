/*
 * Self-rescheduling UI tickers: each kind updates one screen and then posts this same task again
 * on a handler or view. A loop ends only by not reposting, so the conditions checked around
 * postDelayed decide when each ticker stops. Kind 3 reposts every second without any check.
 * Intervals range from 250 ms to 60 seconds, and posting the task twice would run two overlapping
 * loops.
 */
package app.chat;

import android.os.SystemClock;
import android.view.View;

import cn.cyvenor.qingchat.ChatCaptureActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.MainActivity;

public final class PeriodicUiTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicUiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                    AccountSyncState fetcher1 = (AccountSyncState) target;
                    // The check comes before the work, so the first run after closing neither
                    // refreshes nor reposts.
                    if (fetcher1.open && !fetcher1.closed) {
                        fetcher1.refreshAccountState();
                        fetcher1.handler.postDelayed(this, 15000);
                    }
                }
                break;
            case 1: {
                    ChatCaptureActivity activity = (ChatCaptureActivity) target;
                    if (activity.recording != null) {
                        // Whole seconds since recordStartTime, rounded down: 61500 ms gives 61.
                        long seconds = (SystemClock.elapsedRealtime() - activity.recordStartTime) / 1000;
                        activity.hintText.setText("录制 " + seconds + " 秒 · 松开发送前预览");
                        // At 60 seconds the recording is closed and the loop ends; otherwise it
                        // ticks every 250 ms.
                        if (seconds >= 60) {
                            activity.recording.close();
                        } else {
                            activity.mainHandler.postDelayed(this, 250);
                        }
                    }
                }
                break;
            case 2: {
                    LiveDemoActivity activity = (LiveDemoActivity) target;
                    // Keeps ticking every 500 ms while resumed and the view exists, even before
                    // preparation, so the display starts on the first tick after the video is
                    // prepared.
                    if (activity.resumed && activity.videoView != null) {
                        if (activity.videoPrepared) {
                            // Progress is reported only while playing and when more than 15000 ms
                            // have passed since watchReportTime.
                            if (activity.videoView.isPlaying()
                                    && SystemClock.elapsedRealtime() - activity.watchReportTime > 15000) {
                                activity.reportWatchProgress();
                            }
                            int total = activity.videoView.getDuration();
                            int current = activity.videoView.getCurrentPosition();
                            if (!activity.speakerOn) {
                                // Math.max keeps the bar's max at least 1 when duration is 0 or
                                // negative; the bar is left alone while speakerOn is set.
                                activity.progressBar.setMax(Math.max(1, total));
                                activity.progressBar.setProgress(current);
                            }
                            // A total of 0 or less shows a live label instead of a duration.
                            activity.timeLabel.setText(LiveDemoActivity.formatTime(current) + " / "
                                    + (total > 0 ? LiveDemoActivity.formatTime(total) : "直播"));
                            activity.playButton.setText(activity.videoView.isPlaying() ? "Ⅱ" : "▶");
                        }
                        activity.mainHandler.postDelayed(this, 500);
                    }
                }
                break;
            case 3: {
                    MainActivity activity = (MainActivity) target;
                    activity.updateResendButton();
                    activity.handler.postDelayed(this, 1000);
                }
                break;
            case 4: {
                    EconomicCalendarView calendar = (EconomicCalendarView) target;
                    // Stops when the view is detached or its window is not visible; the loop
                    // resumes only if the task is posted again.
                    if (calendar.attached && calendar.getWindowVisibility() == View.VISIBLE) {
                        calendar.notifyUpcomingEvents();
                        calendar.postDelayed(this, 60_000);
                    }
                }
                break;
            case 5: {
                    VideoPlayer player = (VideoPlayer) target;
                    if (player.fullscreenDialog != null) {
                        if (player.prepared && player.mediaPlayer != null) {
                            // MediaPlayer getters can throw IllegalStateException; that tick's
                            // display update is skipped, but the task still reposts.
                            try {
                                int currentPosition = player.mediaPlayer.getCurrentPosition();
                                int duration = player.mediaPlayer.getDuration();
                                // The seek bar is not moved while paused, but the time text still
                                // updates.
                                if (!player.paused) {
                                    player.seekBar.setProgress(currentPosition);
                                }
                                player.timeText.setText(VideoPlayer.formatTime(currentPosition) + " / " + VideoPlayer.formatTime(duration));
                            } catch (IllegalStateException ignored) {
                            }
                        }
                        player.mainHandler.postDelayed(this, 250);
                    }
                }
                break;
            default: {
                    PhoneBindDialog dialog1 = (PhoneBindDialog) target;
                    // Remaining milliseconds are clamped at zero and rounded up to whole seconds:
                    // 1 ms gives 1, 1000 gives 1, 1001 gives 2 and a past deadline gives 0.
                    long seconds = (Math.max(0, dialog1.cooldownUntil - SystemClock.elapsedRealtime()) + 999) / 1000;
                    dialog1.sendCodeButton.setText(seconds > 0 ? seconds + "秒后重发" : "获取验证码");
                    // The button is enabled only when no send is in progress and the cooldown is
                    // over.
                    dialog1.sendCodeButton.setEnabled(!dialog1.sending && seconds == 0);
                    dialog1.sendCodeButton.setAlpha(dialog1.sendCodeButton.isEnabled() ? 1f : 0.5f);
                    // The loop stops once the cooldown ends or the dialog is hidden; that last run
                    // has already reset the text and enabled state.
                    if (dialog1.isShowing() && seconds > 0) {
                        dialog1.handler.postDelayed(this, 1000);
                    }
                }
                break;
        }
    }
}

/*
 * Runnable holding two longs that does one of two jobs, chosen by mode. In mode 0 it shows a
 * FileDownloadDialog's progress as downloaded bytes against the total. Otherwise it applies a stop
 * request to a RecorderSession, with expected as the requested stop time and current as the
 * fallback. On the stop path it moves the session state and closes its time range at the stop
 * time. It then either signals stop at once or schedules a StopTask one second later.
 */
package app.chat;

import android.util.Range;
import android.widget.ProgressBar;
import android.widget.TextView;

import util.WindowUtils;
import util.Logger;
import app.video.UrlBuilder;
import recorder.RecorderSession;
import recorder.StopTask;

import java.util.concurrent.TimeUnit;

public final class ProgressTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final long expected;
    public final long current;

    public ProgressTask(int mode, Object owner, long expected, long current) {
        this.mode = mode;
        this.owner = owner;
        this.expected = expected;
        this.current = current;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Download progress: percentage when the total size is known, otherwise kilobytes
                FileDownloadDialog dialog = (FileDownloadDialog) this.owner;
                // Nothing is updated unless the dialog reports canShow().
                if (dialog.canShow()) {
                    ProgressBar progressBar = dialog.progressBar;
                    long total = this.expected;
                    // A total of zero or less means the size is unknown: the bar goes
                    // indeterminate and no percentage is computed, which also avoids dividing by
                    // zero.
                    progressBar.setIndeterminate(total <= 0L);
                    long downloaded = this.current;
                    if (total > 0L) {
                        // For example, 3,500,000 of 7,000,000 bytes gives 3,500,000 * 100 /
                        // 7,000,000 = 50. Multiplying before dividing keeps integer precision, and
                        // long math avoids overflow before the int cast.
                        dialog.progressBar.setProgress((int) (downloaded * 100L / total));
                    }
                    TextView statusText = dialog.statusText;
                    StringBuilder builder;
                    String suffix;
                    if (total > 0L) {
                        builder = new StringBuilder("正在下载 ");
                        builder.append(downloaded * 100L / total);
                        suffix = "%";
                    } else {
                        builder = new StringBuilder("正在下载 ");
                        // An unknown size is shown in whole kilobytes; 5,000 bytes shows as 4 KB
                        // because integer division truncates.
                        builder.append(downloaded / 1024L);
                        suffix = " KB";
                    }
                    statusText.setText(builder.append(suffix).toString());
                }
                return;
            }
            default: {
                // Stop request for the recorder session at the expected time, or now if that is invalid
                RecorderSession session = (RecorderSession) this.owner;
                String tag = session.tag;
                // Ordinals 0, 3 and 7 ignore the stop, and 1 and 2 perform it. 4 and 5 return the
                // session to state 1, 6 and 8 mean the encoder is released, and anything else is
                // an error.
                switch (ChatUtils.ordinal(session.state)) {
                    case 0:
                    case 3:
                    case 7:
                        break;
                    case 1:
                    case 2: {
                        // The raw state is captured before setState(4), because the choice between
                        // signalling and scheduling below depends on it.
                        int previousState = session.state;
                        session.setState(4);
                        // The range's lower bound is the start time; Long.MAX_VALUE there means no
                        // start was recorded and fails the assertion.
                        Long lower = (Long) session.range.getLower();
                        long startTime = lower;
                        if (startTime == Long.MAX_VALUE) {
                            throw new AssertionError("There should be a \"start\" before \"stop\"");
                        }
                        // An expected value of -1 means no time was requested, and an expected
                        // time before the start is rejected with a warning; both fall back to
                        // current. For example, start 1000, expected 900 and current 1500 give
                        // stop 1500.
                        long stopTime = this.expected;
                        if (stopTime != -1L) {
                            if (stopTime < startTime) {
                                Logger.warn(tag,
                                        "The expected stop time is less than the start time. Use current time as stop time.");
                                stopTime = this.current;
                            }
                        } else {
                            stopTime = this.current;
                        }
                        // Even the fallback must not precede the start. For example, start 1000
                        // with current 800 throws here, before Range.create would reject a lower
                        // bound above the upper.
                        if (stopTime < startTime) {
                            throw new AssertionError("The start time should be before the stop time.");
                        }
                        // The range keeps its original lower bound and takes the chosen stop time
                        // as its upper bound.
                        session.range = Range.create(lower, stopTime);
                        Logger.debug(tag, "Stop on ".concat(WindowUtils.formatTime(stopTime)));
                        // With a previous raw state of 3 and a pending stop, stop is signalled at
                        // once. Otherwise the stopping flag is set and a mode-1 StopTask is
                        // scheduled after 1000 ms on the shared executor, with its future kept in
                        // stopFuture.
                        if (previousState == 3 && session.pendingStop != null) {
                            session.signalStop();
                            break;
                        }
                        session.stopping = true;
                        session.stopFuture = WindowUtils.executor().schedule(new StopTask(session, 1), 1000L, TimeUnit.MILLISECONDS);
                        break;
                    }
                    case 4:
                    case 5:
                        // A stop arriving in ordinal 4 or 5 puts the session back to state 1
                        // rather than stopping it.
                        session.setState(1);
                        break;
                    case 6:
                    case 8:
                        throw new IllegalStateException("Encoder is released");
                    default:
                        throw new IllegalStateException("Unknown state: ".concat(UrlBuilder.describe(session.state)));
                }
                return;
            }
        }
    }
}

/*
 * Routes touch events from two kinds of views by mode. Mode 0 drives a capture button on
 * ChatCaptureActivity, with a 350 ms delayed action for a long press and flags shared with that
 * activity. The default branch turns a drag on a vertical index bar of ContactsPanel into one of
 * 28 index letters, scrolls to it and shows it in a hint view. Both branches consume the events
 * they handle and call performClick when the touch ends.
 */
package app.chat;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.cyvenor.qingchat.ChatCaptureActivity;

public final class ModeTouchListener implements View.OnTouchListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public ModeTouchListener(KeyEvent.Callback base, int mode) {
        this.mode = mode;
        this.target = base;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0 -> {
                // shutter button: tap takes a photo, long press is handled by the delayed action
                ChatCaptureActivity cur = (ChatCaptureActivity) target;
                CaptureAction action = cur.defaultClickListener;
                Handler handler = cur.mainHandler;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN -> {
                        // A press during a capture is ignored. Otherwise the action is posted, and
                        // because UP and CANCEL remove it, it runs only when the finger stays down
                        // for 350 ms.
                        if (!cur.capturing) {
                            cur.recordingActive = true;
                            cur.longPressTriggered = false;
                            handler.postDelayed(action, 350);
                        }
                    }
                    case MotionEvent.ACTION_CANCEL -> {
                        // A cancelled gesture marks recording as stopped and closes any recording
                        // in progress.
                        cur.recordingActive = false;
                        cur.recordingStopped = true;
                        handler.removeCallbacks(action);
                        if (cur.recording != null) {
                            cur.recording.close();
                        }
                    }
                    case MotionEvent.ACTION_UP -> {
                        cur.recordingActive = false;
                        handler.removeCallbacks(action);
                        // After a long press, lifting the finger closes the recording instead of
                        // taking a photo.
                        if (cur.longPressTriggered) {
                            if (cur.recording != null) {
                                cur.recording.close();
                            }
                        } else if (!cur.capturing && cur.imageCapture != null) {
                            // capturing is set before the call, so later taps are ignored while it
                            // remains true.
                            cur.capturing = true;
                            cur.recordingStopped = false;
                            try {
                                cur.outputFile = cur.createCaptureFile(".jpg");
                                cur.imageCapture.G(
                                        new v.w_2(cur.outputFile),
                                        ContextCompat.getMainExecutor(cur),
                                        new SavedAccountStore(cur));
                            } catch (Exception ignored) {
                                cur.onCaptureFailed();
                            }
                        }
                        // The view's own click is fired on every UP, whichever path ran.
                        view.performClick();
                    }
                }
                // Returning true consumes every event, including MOVE, so the view receives the
                // whole gesture.
                return true;
            }
            default -> {
                // alphabet index bar: maps the touch position to one of 28 index entries
                ContactsPanel cur = (ContactsPanel) target;
                TextView hintView = cur.emptyView;
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    hintView.setVisibility(View.GONE);
                    // Lifting or cancelling unpauses index updates and re-lays out the index
                    // before hiding the hint.
                    cur.indexUpdatePaused = false;
                    cur.updateIndexLayout();
                    view.performClick();
                } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    cur.indexUpdatePaused = true;
                    // Stops the parent from taking the drag as a scroll while the finger moves
                    // along the bar.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Maps the touch y across 28 equal slots, with the height floored at 1 to
                    // avoid division by zero. For example, with height 560 and y 100: 100 * 28 /
                    // 560 = 5, which gives "E". A drag above the bar clamps to 0 (☆), and one
                    // below clamps to 27 (#).
                    int index = Math.max(0, Math.min(27, (int) (event.getY() * 28 / Math.max(1, view.getHeight()))));
                    String letter = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ#".substring(index, index + 1);
                    cur.scrollToLetter(letter);
                    hintView.setText(letter);
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    // Other actions are not consumed.
                    return false;
                }
                return true;
            }
        }
    }
}

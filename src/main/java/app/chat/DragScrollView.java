/*
 * Touch handling has two layers. onInterceptTouchEvent and onTouchEvent share the same ACTION_DOWN
 * reset and send moves to isDragStart, which decides whether a pull begins. Once swiping, moves
 * are consumed and their progress goes to progressListener. Release resets progress to 0 and runs
 * releaseAction only for a full pull. All other gestures fall through to normal ScrollView
 * scrolling.
 */
package app.chat;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import cn.cyvenor.qingchat.NativeChatActivity;

/** Scroll view that reports a pull-down from the top as progress from 0 to 1 over 82dp. */
public final class DragScrollView extends ScrollView {

    public final ProgressCallback progressListener;
    public final ChatActionRunnable3 releaseAction;
    public final int touchSlop;
    public final float range;
    public float downX;
    public float downY;
    /**
     * dragging means a pull is still possible for this gesture; swiping means one has been
     * recognised.
     */
    public boolean dragging;

    public boolean swiping;

    public DragScrollView(
            NativeChatActivity activity,
            ProgressCallback progressListener,
            ChatActionRunnable3 releaseAction) {
        super(activity);
        this.progressListener = progressListener;
        this.releaseAction = releaseAction;
        touchSlop = ViewConfiguration.get(activity)
                        .getScaledTouchSlop();
        range = ChatUtils.dpToPx(activity, 82.0F);
    }

    /**
     * A pull starts when the finger has moved down past the touch slop, more down than sideways,
     * with the content at its top. Moving up past the slop, or sideways past the slop and more
     * than vertically, rules a pull out until the next down.
     */
    public boolean isDragStart(MotionEvent event) {
        if (!dragging || event.getPointerCount() != 1) return false;

        float dy = event.getY() - downY;
        float dx = Math.abs(event.getX() - downX);

        if (dy > touchSlop && dy > dx && !canScrollVertically(-1)) {
            swiping = true;
            progressListener.accept(progressFor(event));
            return true;
        }

        if (dy < -touchSlop || (dx > touchSlop && dx > Math.abs(dy))) {
            dragging = false;
        }
        return false;
    }

    public double progressFor(MotionEvent event) {
        // Example: if range is 246 px, a finger 123 px below downY gives 0.5. Positions above
        // downY clamp to 0, and anything past range clamps to 1.
        return Math.max(
                0, Math.min(1, (event.getY() - downY) / range));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // canScrollVertically(-1) is false only at the top, so a pull can only begin
                // there.
                dragging = !canScrollVertically(-1);
                swiping = false;
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture from the children, so later events go to
                // onTouchEvent.
                if (isDragStart(event)) return true;
                break;

            case MotionEvent.ACTION_CANCEL:
            // A second finger cancels any pending pull.
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                dragging = !canScrollVertically(-1);
                swiping = false;
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                // Once swiping, every move reports progress without rechecking the start
                // conditions.
                if (!swiping && !isDragStart(event)) {
                    break;
                }

                progressListener.accept(progressFor(event));
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:

                if (swiping) {
                    // Only a full pull released with ACTION_UP triggers the action
                    boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP && progressFor(event) >= 1;
                    dragging = false;
                    swiping = false;
                    // Progress drops back to 0 on cancel and on a second finger too, before
                    // releaseAction can run.
                    progressListener.accept(0.0);
                    if (complete) releaseAction.run();
                    return true;
                }

                dragging = false;
                break;
        }

        return super.onTouchEvent(event);
    }
}

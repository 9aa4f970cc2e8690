/*
 * A LinearLayout that intercepts every touch event, so its children never receive touches.
 */
package app.chat;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class InterceptLayout extends LinearLayout {
    public InterceptLayout(Context context) {
        super(context);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}

/*
 * TextView badge for pending friend requests whose text, visibility and accessibility label all
 * follow a single count.
 */
package app.chat;

import android.content.Context;
import android.widget.TextView;

public final class PendingBadgeView extends TextView {
    public PendingBadgeView(Context context) {
        super(context);
    }

    public final void setCount(int totalCount) {
        // Counts above 99 show "99+"; zero or negative counts show "0" but are hidden with GONE.
        setText(totalCount > 99 ? "99+" : String.valueOf(Math.max(0, totalCount)));
        setVisibility(totalCount > 0 ? 0 : 8);
        if (totalCount > 0) {
            setContentDescription(totalCount + "条待处理好友申请");
        } else {
            setContentDescription("暂无待处理好友申请");
        }
    }
}

package layout;

import android.view.View;

import app.chat.EmojiPickerView;
import app.chat.GroupCreateDialog;
import app.chat.VideoPlayer;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;

/**
 * Re-lays out a page when a watched view changes size. kind 1: the call page's video area places
 * the big and small video windows again; 2: the create-group dialog's letter index keeps its
 * letters 18dp high, sharing the bar's height when it is shorter (the keyboard is open); 3: the emoji picker fits as many columns as its width
 * holds (at least 7) and rebuilds its grid when that number changes; 4: the live page sizes its
 * video column again; 5: the full-screen video player fits the video to its new size.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // An unchanged size needs no new layout.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        switch (kind) {
            case 1:
                ((CallActivity) target).updateLayoutForMode();
                break;
            case 2: {
                GroupCreateDialog dialog = (GroupCreateDialog) target;
                int count = Math.max(1, dialog.indexBar.getChildCount());
                int height = Math.min(dialog.dp(18), (bottom - top) / count);
                for (int i = 0; i < dialog.indexBar.getChildCount(); i++) {
                    dialog.indexBar.getChildAt(i).getLayoutParams().height = height;
                }
                view.post(view::requestLayout);
                break;
            }
            case 3: {
                EmojiPickerView picker = (EmojiPickerView) target;
                int columns = Math.max(7, (right - left) / picker.dp(52));
                if (columns != picker.columnCount) {
                    picker.columnCount = columns;
                    picker.refresh();
                }
                break;
            }
            case 5:
                ((VideoPlayer) target).updateTransform();
                break;
            default:
                ((LiveDemoActivity) target).relayout();
                break;
        }
    }
}

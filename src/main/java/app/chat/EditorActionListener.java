/*
 * Handles the keyboard action key of a text field for one of two targets chosen by mode: mode 0
 * runs a search on a FriendAddView, and any other mode sends a message from a LiveDemoActivity.
 */
package app.chat;

import android.view.KeyEvent;
import android.widget.TextView;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final Object target;

    /**
     * target must be a FriendAddView for mode 0 and a LiveDemoActivity for any other mode, or the
     * cast in onEditorAction throws.
     */
    public EditorActionListener(int mode, Object model) {
        this.mode = mode;
        this.target = model;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        int i = this.mode;
        boolean z = false;
        Object object = this.target;
        switch (i) {
            case 0:
                FriendAddView chatController = (FriendAddView) object;
                // IME_ACTION_SEARCH
                if (actionId == 3) {
                    chatController.search();
                    z = true;
                }
                // Returning false for any other action leaves it to the TextView's default
                // handling, and the same holds in the branch below.
                return z;
            default:
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) object;
                // IME_ACTION_SEND
                if (actionId == 4) {
                    liveDemoActivity.sendMessage();
                    z = true;
                }
                return z;
        }
    }
}

/*
 * Routes a view click to the friend requests panel by mode: mode 0 calls loadRequests, and any
 * other mode calls close.
 */
package app.chat;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    public final int mode;
    public final FriendRequestsPanel owner;

    public CloseClickListener(FriendRequestsPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.loadRequests();
                return;
            default:
                owner.close();
                return;
        }
    }
}

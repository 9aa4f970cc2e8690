package app.chat;

import android.view.View;

import org.json.JSONObject;

/**
 * Taps on one friend-request row. Kinds 0 to 2 (the row, the avatar and the name) open the other
 * person's profile; 3 and 4 (the status pill and its label) open the dialog that accepts, rejects
 * or withdraws the request.
 */
public final class ClickAction implements View.OnClickListener {
    public final FriendRequestsPanel panel;
    public final JSONObject request;
    public final boolean sent;
    public final int kind;

    public ClickAction(FriendRequestsPanel panel, JSONObject request, boolean sent, int kind) {
        this.panel = panel;
        this.request = request;
        this.sent = sent;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3:
            case 4:
                panel.showRequestActionDialog(request, sent);
                return;
            default:
                // The other person is the recipient of a sent request and the sender of a
                // received one.
                panel.openProfile(request.optString(sent ? "recipient_id" : "sender_id"));
                return;
        }
    }
}

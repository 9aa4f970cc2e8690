/*
 * Click handler for a GroupListPanel, chosen by kind. Kind 0 closes the panel unconditionally, and
 * kinds 1 and 2 close it and run onClose only while it is active. Any other kind, while active,
 * increments closeCount and requests /chat/conversations.
 */
package app.chat;

import android.view.View;

public final class SheetClickListener implements View.OnClickListener {
    public final int kind;
    public final GroupListPanel owner;
    public SheetClickListener(GroupListPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void onClick(View q) {
        switch(kind) {
            case 0:
                owner.close();
                break;
            case 1:
                if (owner.isActive()) {
                    // close runs before onClose, so the callback runs after the panel is already
                    // closed.
                    owner.close();
                    owner.onClose.run();
                }
                break;
            case 2:
                if (owner.isActive()) {
                    owner.close();
                    owner.onClose.run();
                }
                break;
            default:
                if (owner.isActive()) {
                    // The count is incremented before the request, and the new value is passed to
                    // the ResponseDispatcher.
                    ++owner.closeCount;
                    owner.api.get("/chat/conversations", new ResponseDispatcher(owner, owner.closeCount, 2));
                }
                break;
        }
    }
}

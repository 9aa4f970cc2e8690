/*
 * Acts on a BlockListPage click according to the mode fixed at construction: 0 requests contacts,
 * 1 reloads the page, and any other value closes it.
 */
package app.chat;

import android.view.View;

/**
 * Button clicks tied to a BlockListPage instance.
 */
public final class ButtonClickHandler implements View.OnClickListener {

    public final int mode;
    public final BlockListPage owner;

    public ButtonClickHandler(BlockListPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                BlockListPage owner2 = owner;
                // The request goes out only while the page is interactive and nothing is loading,
                // so taps during a load do nothing.
                if (owner2.isInteractive() && !owner2.loading) {
                    owner2.api.get("/chat/contacts", new FriendListCallback(owner2, 0));
                    return;
                }
                return;
            case 1:
                owner.reload();
                return;
            default:
                owner.close();
                return;
        }
    }
}

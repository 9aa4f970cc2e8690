/*
 * Handles clicks for several screens through one class: the mode picks which type owner is cast to
 * and which of its fields receives value before that owner refreshes. A mode that does not match
 * owner's real type throws ClassCastException on click.
 */
package app.chat;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final int value;

    public IndexedClickListener(Object base, int index, int mode) {
        this.mode = mode;
        this.owner = base;
        this.value = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> {
                ((ContactsPanel) owner).controller.activity.dialogManager.showPanel(value);
            }
            case 1 -> {
                EconomicCalendarView cur = (EconomicCalendarView) owner;
                cur.filterIndex = value;
                // Changing the filter also collapses the view before rebuildContent runs.
                cur.expanded = false;
                cur.buildContent();
            }
            case 2 -> {
                FriendRequestsPanel cur = (FriendRequestsPanel) owner;
                cur.filterIndex = value;
                cur.render();
            }
            case 3 -> {
                FundPanel cur = (FundPanel) owner;
                cur.ledgerTab = value;
                // A new ledger tab always starts with history filter 0 before fundStore runs.
                cur.historyFilter = 0;
                cur.fundStore.run();
            }
            default -> {
                GameSettingsView cur = (GameSettingsView) owner;
                cur.selectedCoin = value;
                cur.refreshState();
            }
        }
    }
}

/*
 * Runnable bound to a ForwardDialog, with kind choosing the action: toggle multi-select, dismiss,
 * show the send confirmation, or dismiss that confirmation dialog.
 */
package app.chat;

public final class DialogRunnable2 implements Runnable {
    public final int kind;
    public final ForwardDialog owner;

    public DialogRunnable2(ForwardDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ForwardDialog dialog = owner;
                if (!dialog.sending) {
                    dialog.multiSelect = !dialog.multiSelect;
                    // The selection is cleared on every toggle, so chats picked in one mode do not
                    // carry into the other. The controls are updated before the list is filtered
                    // again.
                    dialog.selectedChats.clear();
                    dialog.updateControls();
                    dialog.applyFilter();
                }
                break;
            case 1:
                owner.dismiss();
                break;
            case 2:
                owner.showSendConfirmDialog();
                break;
            default:
                owner.sendDialog.dismiss();
        }
    }
}

/*
 * Flips whether account amounts are hidden, dismisses the current dialog, restores focus and
 * reopens the account overview for the same id after the flag has changed.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

public final class ToggleDialogClickListener implements View.OnClickListener {
    public final TradePanel owner;
    public final AlertDialog dialog;
    public final long id;

    public ToggleDialogClickListener(TradePanel owner, AlertDialog dialog, long id) {
        this.owner = owner;
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        owner.amountsHidden = !owner.amountsHidden;
        dialog.dismiss();
        owner.restoreFocus();
        owner.showAccountOverview(id);
    }
}

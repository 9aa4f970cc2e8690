/*
 * Click listener that closes the dialog it was built with. Each branch of the switch on kind calls
 * dismiss, so any kind value, including ones beyond 0 and 1, gives the same result.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

public final class DismissOnClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DismissOnClickListener(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}

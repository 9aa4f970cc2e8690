/*
 * Dismisses the given AlertDialog when the view is clicked. Every kind value, including unknown
 * ones, reaches the same dismiss call, so kind has no effect on behaviour.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    /**
     * The dialog must be non-null by the time of the click, since every branch calls dismiss on
     * it.
     */
    public DismissClickListener(AlertDialog dialog, int kind) { this.kind = kind; this.dialog = dialog; }
    @Override public final void onClick(View q) {
        switch(kind) {
            case 0: dialog.dismiss(); break;
            case 1: dialog.dismiss(); break;
            case 2: dialog.dismiss(); break;
            case 3: dialog.dismiss(); break;
            case 4: dialog.dismiss(); break;
            case 5: dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}

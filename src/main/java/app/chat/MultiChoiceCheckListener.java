/*
 * Copies each checkbox change of a multi-choice dialog into the shared boolean array at the
 * clicked item's position. Both branches do the same thing, so mode has no effect. which must be a
 * valid index into the array.
 */
package app.chat;

import android.content.DialogInterface;

public final class MultiChoiceCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int mode;
    public final boolean[] checked;

    public MultiChoiceCheckListener(boolean[] items, int mode) {
        this.mode = mode;
        this.checked = items;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (this.mode) {
            case 0:
                this.checked[which] = isChecked;
                return;
            default:
                this.checked[which] = isChecked;
                return;
        }
    }
}

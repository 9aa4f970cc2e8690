/*
 * Keeps a dialog open when Back is released: the release is sent to the owning MomentsView's
 * confirmDiscard().
 */
package app.chat;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final MomentsView owner;

    public BackKeyListener(MomentsView momentsView) {
        this.owner = momentsView;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        MomentsView momentsView = this.owner;
        // Only the key-up of Back (keycode 4) is consumed. Key-down and all other keys return
        // false, so the dialog handles them as usual.
        if (keyCode != 4 || event.getAction() != 1) {
            return false;
        }
        momentsView.confirmDiscard();
        return true;
    }
}

/*
 * Forwards cancellation of a dialog to the owning AppUpdateManager. Both branches of the mode
 * switch call cancel(), so mode changes nothing here.
 */
package app.chat;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;

    public final AppUpdateManager owner;

    public DialogCancelListener(AppUpdateManager owner,
                                int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                owner.cancel();
                return;
            default:
                owner.cancel();
        }
    }
}

/*
 * Closes the given ImageLoader when a dialog is dismissed; both kind branches call close(), so any
 * kind gives the same result.
 */
package app.chat;

import android.content.DialogInterface;

public final class DismissCloser implements DialogInterface.OnDismissListener {
    public final int kind;
    public final ImageLoader target;

    public DismissCloser(ImageLoader target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                target.close();
                return;
            default:
                target.close();
                break;
        }
    }
}

package app.chat;

import android.content.DialogInterface;

/**
 * Cancel listener: action 0 closes the {@link FileDownloadDialog}, any other action finishes
 * the holder's activity.
 */
public final class CancelDispatchListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final Object target;

    public CancelDispatchListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // target must match action, FileDownloadDialog for 0 and ActivityCallback otherwise, or the
        // cast throws ClassCastException.
        switch (action) {
            case 0:
                ((FileDownloadDialog) target).close();
                return;
            default:
                ((ActivityCallback) target).activity.finish();
                return;
        }
    }
}

/*
 * Reacts to a dialog being dismissed by setting a shared one-element flag, running the supplied
 * task and detaching a lifecycle observer from the activity. The boolean array acts as a mutable
 * box, so whoever created it can see the dismissal afterwards.
 */
package app.chat;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwner;

import app.dialog.DismissObserver;
import app.media.TaskRunnable;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final TaskRunnable onDismissAction;
    public final boolean[] dismissedFlag;
    public final Activity activity;
    public final DismissObserver dismissObserver;

    public DialogDismissListener(boolean[] dismissedFlag, TaskRunnable runnable, Activity activity, DismissObserver dismissObserver) {
        this.dismissedFlag = dismissedFlag;
        this.onDismissAction = runnable;
        this.activity = activity;
        this.dismissObserver = dismissObserver;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The flag is set before the task runs, so anything the task triggers already sees the
        // dialog as dismissed.
        this.dismissedFlag[0] = true;
        this.onDismissAction.run();
        Activity activity = this.activity;
        // An activity that is not a LifecycleOwner has no lifecycle to detach from, so removal is
        // skipped.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this.dismissObserver);
        }
    }
}

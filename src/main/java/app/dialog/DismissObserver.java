package app.dialog;

import android.app.Dialog;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Watches the activity's lifecycle for a dialog it shows. Kind 1 dismisses the dialog when the
 * activity is destroyed, so a dialog still open then does not outlive it.
 */
public final class DismissObserver implements DefaultLifecycleObserver {
    public final int kind;
    public final Object target;

    public DismissObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        ((Dialog) target).dismiss();
    }
}

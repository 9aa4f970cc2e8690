package app.chat;

import androidx.lifecycle.Lifecycle;

/**
 * Runs action only while index is still current in owner. Mode 1 also holds it back until the
 * lifecycle is at least RESUMED.
 */
public final class PendingRunnable implements Runnable {
    public final int mode;
    public final AppUpdateManager owner;
    public final int index;
    public final Runnable action;

    public PendingRunnable(AppUpdateManager owner, int index, Runnable action, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (owner.isCurrent(index)) {
                    action.run();
                }
                return;
            default:
                AppUpdateManager owner = this.owner;
                int index = this.index;
                if (!owner.isCurrent(index)) {
                    return;
                }
                // If not yet resumed, the action is parked in pendingAction and replaces any task
                // already parked there.
                if (owner.activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
                    action.run();
                    return;
                }
                // Not resumed yet: run it later through the non-deferring mode.
                owner.pendingAction = new PendingRunnable(owner, index, action, 0);
                return;
        }
    }
}

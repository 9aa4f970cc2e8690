/*
 * Whichever kind it is built with, running it sets the owner's busy flag to false and touches
 * nothing else.
 */
package app.chat;

/**
 * Runnable that clears the update manager's busy flag.
 */
public final class FlagResetter implements Runnable {
    public final int kind;
    public final AppUpdateManager owner;

    public FlagResetter(AppUpdateManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            owner.busy = false;
            return;
        }
        owner.busy = false;
    }
}

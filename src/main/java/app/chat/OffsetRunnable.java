/*
 * Deferred page load on the dialog: mode 0 loads the given position, mode 1 the one before it, and
 * any other mode the one after.
 */
package app.chat;

public final class OffsetRunnable implements Runnable {
    public final int mode;
    public final SettlementDialog callback;
    public final int position;

    public OffsetRunnable(SettlementDialog dialog, int position, int mode) {
        this.mode = mode;
        callback = dialog;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                callback.loadPage(position);
                break;
            case 1:
                callback.loadPage(position - 1);
                break;
            default:
                // For example, position 3 with mode 2 loads page 4.
                callback.loadPage(position + 1);
                break;
        }
    }
}

/*
 * Mode 0 jumps to page value. Mode 1 advances one page only while page + 1 is below value. Any
 * other mode stores value as pendingFilter. Each applied change redraws through setTab with the
 * current tab.
 */
package app.chat;

/**
 * Runnable that updates a records view's page or filter and redraws the current tab.
 */
public final class StateUpdater implements Runnable {
    public final int mode;
    public final GameRecordsView target;
    public final int value;

    public StateUpdater(GameRecordsView target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                target.page = value;
                target.setTab(target.tab);
                return;
            }
            case 1: {
                // For example, page 2 with value 4 gives 3 < 4, which moves to page 3. From page
                // 3, 4 < 4 fails, and neither the page nor the view changes.
                if (target.page + 1 < value) {
                    target.page = target.page + 1;
                    target.setTab(target.tab);
                }
                return;
            }
            default: {
                target.pendingFilter = value;
                target.setTab(target.tab);
                return;
            }
        }
    }
}

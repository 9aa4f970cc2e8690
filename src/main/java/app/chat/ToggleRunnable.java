/*
 * Applies one market-panel change, chosen by mode, and then redraws the list or the detail view.
 */
package app.chat;

public final class ToggleRunnable implements Runnable {
    public final MarketPanel owner;
    public final int value;
    public final int mode;

    /**
     * @param mode 0 = toggle sort, 1 = toggle star, otherwise switch detail tab
     */
    public ToggleRunnable(MarketPanel owner, int value, int mode) {
        this.owner = owner;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MarketPanel m = owner;
                int index = value;
                // Tapping the current sort column flips its direction. A new column starts
                // descending, except column 0, which starts ascending. From column 2 descending,
                // tapping 2 gives ascending and tapping 0 also gives ascending.
                m.sortDescending = m.sortColumn == index ? !m.sortDescending : index != 0;
                m.sortColumn = index;
                m.showList();
                break;
            }
            case 1: {
                int sym = value;
                MarketPanel m = owner;
                m.toggleStar(sym);
                m.showList();
                break;
            }
            default: {
                int tab = value;
                MarketPanel m = owner;
                // The tab index is set before showDetail so that the redraw shows the chosen tab.
                m.tabIndex = tab;
                m.showDetail();
                break;
            }
        }
    }
}

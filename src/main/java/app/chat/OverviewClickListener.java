package app.chat;


/**
 * Opens the 账户概览 dialog for the total shown on the assets page.
 */
public final class OverviewClickListener implements Runnable {
    public final TradePanel panel;
    public final long total;
    public final int kind;

    public OverviewClickListener(TradePanel panel, long total, int kind) {
        this.panel = panel;
        this.total = total;
        this.kind = kind;
    }

    @Override
    public final void run() {
        panel.showAccountOverview(total);
    }
}

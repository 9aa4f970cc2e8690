/*
 * Adjusts TradePanel stop-loss or take-profit settings, with the loss flag choosing which one.
 * Kinds 0 and 1 step minStopBps or minProfitBps by one within 1–999 and rebuild the order panel.
 * Kind 2 opens a percent dialog seeded from the matching max value, and other kinds set loaded to
 * the loss flag.
 */
package app.chat;

public final class StopLimitAction implements Runnable {
  public final int kind;
  public final TradePanel panel;
  public final boolean loss;

  public StopLimitAction(TradePanel panel, boolean loss, int kind) {
    this.kind = kind;
    this.panel = panel;
    this.loss = loss;
  }

  @Override public void run() {
    switch (kind) {
      case 0:
        {
          TradePanel panel = this.panel;
          if (loss)
            panel.minStopBps = Math.max(1, panel.minStopBps - 1);
          else
            panel.minProfitBps = Math.max(1, panel.minProfitBps - 1);
          panel.buildOrderPanel();
          return;
        }
      case 1:
        {
          TradePanel panel = this.panel;
          if (loss)
            panel.minStopBps = Math.min(999, panel.minStopBps + 1);
          else
            panel.minProfitBps = Math.min(999, panel.minProfitBps + 1);
          panel.buildOrderPanel();
          return;
        }
      case 2:
        {
          TradePanel panel = this.panel;
          String title = loss ? "设置止损幅度" : "设置止盈幅度";
          // The dialog starts from maxStopBps or maxProfitBps, and LevelConsumer gets the result
          // along with the same loss flag.
          panel.showPercentInputDialog(title, loss ? panel.maxStopBps : panel.maxProfitBps, new LevelConsumer(panel, loss));
          return;
        }
      default:
        {
          TradePanel panel = this.panel;
          // restoreFocus runs only when loaded actually changes, so repeated taps on the same side
          // do nothing.
          if (panel.loaded != loss) {
            panel.loaded = loss;
            panel.restoreFocus();
          }
        }
    }
  }
}

/*
 * Runnable that opens the TradePanel percent dialog, titled stop-loss ratio when isLoss is set and
 * take-profit ratio otherwise, handing over ratio and callback unchanged.
 */
package app.chat;

public final class StopRatioNotifier implements Runnable {
    public final TradePanel owner;
    public final boolean isLoss;
    public final int ratio;
    public final ProtectionBpsConsumer callback;

    public StopRatioNotifier(TradePanel owner, boolean isLoss, int ratio, ProtectionBpsConsumer callback) {
        this.owner = owner;
        this.isLoss = isLoss;
        this.ratio = ratio;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.showPercentInputDialog(this.isLoss ? "止损比例" : "止盈比例", this.ratio, this.callback);
    }
}

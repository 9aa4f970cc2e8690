package app.chat;

/**
 * One open position of the up/down game: symbol, direction (true is up), target points, stake,
 * entry price, target price and the gross profit it pays, amounts in yuan.
 */
public final class Position {
    public final String name;
    public final boolean enabled;
    public final int count;
    public final double minAmount;
    public final double entryMax;
    public final double entryMin;
    public final double takeProfit;

    public Position(String name, boolean enabled, int count, double minAmount, double entryMax, double entryMin,
                    double takeProfit) {
        this.name = name;
        this.enabled = enabled;
        this.count = count;
        this.minAmount = minAmount;
        this.entryMax = entryMax;
        this.entryMin = entryMin;
        this.takeProfit = takeProfit;
    }
}

/*
 * Lets one class supply numeric values from several model types, chosen by kind at construction:
 * market-table prices, change percentages, position fields or candle closes.
 */
package app.chat;

import java.util.function.ToDoubleFunction;

/** 按 kind 从不同模型中取出 double 值。 */
public final class DoubleExtractor implements ToDoubleFunction {
  public final int kind;

  public DoubleExtractor(int kind) {
    super();
    this.kind = kind;
  }

  @Override
  public final double applyAsDouble(Object o) {
    switch (kind) {
      case 0:
        // Parses column 1 of the code-table row at the given index; a non-numeric cell throws
        // NumberFormatException.
        return Double.parseDouble(MarketPanel.codeTable[((Integer) o).intValue()][1]);
      case 1:
        return MarketPanel.changePercent((Integer) o);
      case 2:
        return ((Position) o).minAmount;
      case 3:
        return ((Position) o).takeProfit;
      // Any kind other than 0 to 3, including negative values, treats the input as a Candle.
      default:
        return ((Candle) o).close;
    }
  }

  public DoubleExtractor(MarketPanel table) {
    kind = 1;
  }
}

/*
 * Adds each amount into the shared map under its LocalDate key with merge. A new date starts at
 * the amount, and a repeated date is combined by LongSumFunction.
 */
package app.chat;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.function.ObjLongConsumer;

public final class DailyTotalsAccumulator implements ObjLongConsumer {
  public final HashMap totals;

  public DailyTotalsAccumulator(HashMap map) {
    totals = map;
  }

  @Override
  public final void accept(Object day, long amount) {
    LocalDate date = (LocalDate) day;
    Long value = amount;
    LongSumFunction add = new LongSumFunction();
    totals.merge(date, value, add);
  }
}

/*
 * Folds (day, value) pairs into a totals array. Mode 0 keeps one total per day over a closed
 * range, and other modes keep a single sum.
 */
package app.chat;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.function.ObjLongConsumer;

public final class DateRangeAccumulator implements ObjLongConsumer {
    public final int mode;
    public final LocalDate start;
    public final LocalDate end;
    public final long[] totals;

    public DateRangeAccumulator(LocalDate start, LocalDate end, long[] totals, int mode) {
        this.mode = mode;
        this.start = start;
        this.end = end;
        this.totals = totals;
    }

    @Override
    public final void accept(Object marker, long value) {
        final LocalDate day = (LocalDate) marker;
        switch (mode) {
            case 0:
                // 按天累加到区间内对应的下标
                if (!day.isBefore(start) && !day.isAfter(end)) {
                    // The index is the day offset from start, and both ends are inclusive: a day
                    // two days after start adds to totals[2]. totals needs at least (days from
                    // start to end) + 1 slots.
                    totals[(int) ChronoUnit.DAYS.between(start, day)] += value;
                }
                break;
            default:
                // 区间内合计；start 为 null 时不设下限
                if ((start == null || !day.isBefore(start)) && !day.isAfter(end)) {
                    // Every matching value goes into totals[0]. end is always compared, so it must
                    // not be null here.
                    totals[0] += value;
                }
                break;
        }
    }
}

/*
 * Tests whether an int equals the source panel's leverage, read again at each call; every mode
 * value gives the same comparison.
 */
package app.chat;

import java.util.function.IntPredicate;

public final class ValueMatcher implements IntPredicate {
    public final int mode;
    public final TradePanel source;

    public ValueMatcher(TradePanel source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final boolean test(int i) {
        switch (this.mode) {
            case 0:
                return i == this.source.leverage;
            default:
                return i == this.source.leverage;
        }
    }
}

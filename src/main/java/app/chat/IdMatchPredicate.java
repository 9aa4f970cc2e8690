/*
 * Predicate that accepts a TradeSettings whose step equals id; any other object type throws
 * ClassCastException.
 */
package app.chat;

import java.util.function.Predicate;

public final class IdMatchPredicate implements Predicate {
    public final int id;

    public IdMatchPredicate(int id) {
        this.id = id;
    }

    @Override
    public final boolean test(Object obj) {
        return ((TradeSettings) obj).step == this.id;
    }
}

/*
 * Raw BiFunction that unboxes two Longs and returns their boxed sum; a null or non-Long argument
 * throws.
 */
package app.chat;

import java.util.function.BiFunction;

/** Long 求和 */
public final class LongSumFunction implements BiFunction {
    @Override public Object apply(Object a, Object b) { return Long.sum((Long) a, (Long) b); }
}

package common;

import cn.cyvenor.qingchat.FinanceMarketActivity;

import java.util.Comparator;

/**
 * Orders market indexes on the quote list. Kind 2 compares the markets' values in the chosen sort
 * column of a FinanceMarketActivity, largest first while descending; a market without a value
 * (NaN) goes after all others in either direction.
 */
public final class DismissClickListener implements Comparator<Integer> {
    public final int kind;
    public final Object target;

    public DismissClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Integer first, Integer second) {
        FinanceMarketActivity activity = (FinanceMarketActivity) target;
        double a = activity.getSortValue(first);
        double b = activity.getSortValue(second);
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return Boolean.compare(Double.isNaN(a), Double.isNaN(b));
        }
        return activity.descending ? Double.compare(b, a) : Double.compare(a, b);
    }
}

/*
 * Runs one action on a FinanceMarketActivity, picked by a mode fixed at construction: 0 rebuilds
 * the list, 1 requests quotes, and any other value finishes the activity.
 */
package app.chat;

import cn.cyvenor.qingchat.FinanceMarketActivity;

public final class FinanceMarketRunnable implements Runnable {
    public final int mode;
    public final FinanceMarketActivity activity;

    public FinanceMarketRunnable(FinanceMarketActivity base, int mode) {
        this.mode = mode;
        this.activity = base;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                String[] names = FinanceMarketActivity.categoryNames;
                activity.rebuildList();
            }
            case 1 -> {
                String[] names = FinanceMarketActivity.categoryNames;
                activity.requestQuotes();
            }
            default -> activity.finish();
        }
    }
}

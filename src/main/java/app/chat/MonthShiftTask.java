/*
 * Runnable that moves the start of an AppSession range by one month and keeps its end. Kind 0
 * moves the start one month before from, and any other kind one month after.
 */
package app.chat;

import app.chat.widget.AppSession;

import java.time.YearMonth;

public final class MonthShiftTask implements Runnable {
    public final int kind;
    public final AppSession target;
    public final YearMonth from;
    public final YearMonth to;

    public MonthShiftTask(AppSession appSession, YearMonth from, YearMonth to, int kind) {
        this.kind = kind;
        this.target = appSession;
        this.from = from;
        this.to = to;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AppSession appSession = this.target;
                appSession.getClass();
                // Only the start shifts and to is passed through. YearMonth is immutable, so the
                // stored from and to stay as given and the task can be run again with the same
                // result.
                this.target.setRange(this.from.minusMonths(1L), this.to);
                break;
            default:
                AppSession appSession2 = this.target;
                appSession2.getClass();
                this.target.setRange(this.from.plusMonths(1L), this.to);
                break;
        }
    }
}

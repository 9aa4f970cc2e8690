package app.chat.widget;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ActionClickListener7;
import app.chat.SavedAccountStore;
import app.chat.TradePanel;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.time.YearMonth;

/**
 * State and small views of the profit calendar on the assets page: which month is shown (series,
 * null for the current one) and which range tab is on (mode 0 last 30 days, 1 this month, 2 last
 * month, 3 a picked month). Every change runs onChange so the page is drawn again.
 */
public final class AppSession {
    public final NativeChatActivity activity;
    public final SavedAccountStore store;
    public final Runnable onChange;
    public YearMonth series;
    public int mode;

    public AppSession(NativeChatActivity activity, Runnable onChange) {
        this.activity = activity;
        this.store = new SavedAccountStore(activity);
        this.onChange = onChange;
    }

    /** Signed amount of a day or period, from cents. */
    public static String formatMoney(long cents) {
        return TradePanel.formatSignedAmount(cents);
    }

    /** Shows month, capped at the current month, and draws the page again. */
    public final void setRange(YearMonth month, YearMonth current) {
        series = month.isAfter(current) ? current : month;
        onChange.run();
    }

    public final TextView createTab(String text, int textSizeSp, boolean selected, Runnable action) {
        TextView tab = store.createTextView(text, textSizeSp, selected ? -1 : -10655133, true);
        tab.setGravity(Gravity.CENTER);
        tab.setMaxLines(1);
        tab.setBackground(selected ? store.roundedBackground(-16295366, -16295366, 17)
                : store.roundedBackground(-723212, -723212, 17));
        tab.setSelected(selected);
        tab.setContentDescription(text);
        tab.setOnClickListener(new ActionClickListener7(28, action));
        return tab;
    }

    public final void addStat(LinearLayout bar, String label, String value, int valueColor, float weight) {
        LinearLayout column = store.createColumn();
        column.setGravity(Gravity.CENTER);
        TextView caption = store.createTextView(label, 10, -10655133, false);
        caption.setGravity(Gravity.CENTER);
        column.addView(caption);
        TextView amount = store.createTextView(value, 13, valueColor, true);
        amount.setGravity(Gravity.CENTER);
        amount.setMaxLines(1);
        amount.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        column.addView(amount, new LinearLayout.LayoutParams(-1, store.dp(20)));
        bar.addView(column, new LinearLayout.LayoutParams(0, -2, weight));
    }

    public final void addNavButton(LinearLayout row, Runnable action, String text, String description, boolean enabled) {
        TextView button = store.createTextView(text, 24, enabled ? -16295366 : -3355444, true);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        if (enabled) button.setOnClickListener(new ActionClickListener7(28, action));
        row.addView(button, new LinearLayout.LayoutParams(store.dp(44), store.dp(42)));
    }
}

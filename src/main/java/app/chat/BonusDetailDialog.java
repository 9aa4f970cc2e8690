/*
 * Builds and fills a bonus detail dialog. show() assembles a header and a scrolling column, keeps
 * that column in contentLayout, shows the dialog and then calls loadLedger(). loadLedger() swaps
 * the column's contents for a loading line and hands the fetch reply to a kind-11 ResponseHandler.
 * The remaining methods are view builders that route sizes, colours and backgrounds through the
 * shared SavedAccountStore, so cards, rows and buttons share one style. loadLedger() does nothing
 * until show() has created contentLayout.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Bonus money (体验金) detail dialog: the lots and profit withdrawal requests of
 * /chat/trading/game/bonus, drawn by ResponseHandler kind 11 into contentLayout, and the profit
 * withdrawal form (WithdrawDialogTask). fetcher loads, store posts, loginCheck tells whether a reply
 * still belongs to the shown account, and callback runs after a withdrawal was accepted.
 */
public final class BonusDetailDialog {
    public final Activity activity;
    public final Callback fetcher;
    public final JsonRequester store;
    public final BooleanSupplier loginCheck;
    public final Runnable callback;
    public final SavedAccountStore views;
    /**
     * Locale.ROOT keeps the digits and separators the same on every device locale. The constructor
     * sets the zone to Asia/Shanghai, so a given instant formats to the same text whatever zone
     * the device is in.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    public AlertDialog dialog;
    public LinearLayout contentLayout;
    public boolean loading;
    /** Idempotency id of the last withdrawal form, kept while amount and lot stay the same. */
    public String pendingLabel;
    public long pendingAmount;
    public String pendingStatus;

    public BonusDetailDialog(Activity activity, Callback fetcher, JsonRequester store, BooleanSupplier loginCheck,
                             Runnable callback) {
        this.activity = activity;
        this.fetcher = fetcher;
        this.store = store;
        this.loginCheck = loginCheck;
        this.callback = callback;
        this.views = new SavedAccountStore(activity);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    /**
     * Amounts are whole cents in a long, and TradePanel.formatYuan does the formatting, so both
     * panels print money the same way.
     */
    public static String formatAmount(long cents) {
        return TradePanel.formatYuan(cents);
    }

    /** Source of a bonus lot by its id, as the fund ledger names it. */
    public static String typeLabel(String lotId) {
        // The checks run in order and the last return is a catch-all, so every unmatched id gets
        // the check-in label, including an empty id. lotId must not be null, because startsWith is
        // called on it first.
        if (lotId.startsWith("grant-")) return "后台发放体验金";
        if ("migrated".equals(lotId)) return "历史余额转入";
        if ("legacy".equals(lotId)) return "历史体验金";
        return "签到体验金";
    }

    public final void show() {
        LinearLayout root = createColumn();
        root.setBackground(views.roundedBackground(-1, -329226, 22));
        LinearLayout header = views.createRow();
        views.setPaddingDp(header, 16, 8, 6, 4);
        views.addAvatar(header, "pointsGift", -16034244, 22, 7);
        // The title takes weight 1 of the header row. The close button added after it is therefore
        // pushed to the right end.
        ChatUtils.addWeighted(1.0f, 0, -2, header, views.createTextView("体验金明细", 17, -15456989, true));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout = createColumn();
        scroll.addView(contentLayout);
        // The header has a fixed 52dp height, while the scroll area wraps its content.
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(52)));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // contentLayout has to be assigned before show() reaches loadLedger(), because
        // loadLedger() returns early while that field is null.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(root, 0, 0, 0, 0);
        // The close button is added after the dialog exists, so the DismissTask built here sees a
        // non-null dialog field.
        header.addView(views.createCloseButton(new DismissTask(this, 0)), new LinearLayout.LayoutParams(dp(40), dp(40)));
        dialog.show();
        // Styling is applied after show() rather than before.
        views.styleDialog(dialog, 510);
        // The ledger is requested last, once every view it fills is in place.
        loadLedger();
    }

    public final void loadLedger() {
        if (contentLayout == null) return;
        // Old rows are cleared on each load, so a reload replaces the list instead of appending to
        // it. The loading line stays until the reply handler redraws the column.
        contentLayout.removeAllViews();
        TextView wait = createText("正在加载体验金明细…", 13, -10325398, false);
        wait.setGravity(Gravity.CENTER);
        views.setPaddingDp(wait, 16, 24, 16, 24);
        contentLayout.addView(wait);
        // The handler gets this dialog so its reply can draw into contentLayout.
        fetcher.onUpdate("/chat/trading/game/bonus", new ResponseHandler(11, this));
    }

    /** Summary card of the bonus reply; null shows dashes. */
    public final LinearLayout createBonusItem(JSONObject bonus) {
        LinearLayout card = createCard();
        card.addView(createText("体验金可用", 12, -10325398, false));
        // A null reply shows a dash. A reply without "available" shows a formatted zero, because
        // optLong falls back to 0.
        card.addView(createText(bonus == null ? "—" : formatAmount(bonus.optLong("available")), 26, -16034244, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // These margins replace the 8dp top margin that createCard() set, so the summary card sits
        // 4dp from the top and 10dp above what follows.
        params.setMargins(dp(16), dp(4), dp(16), dp(10));
        card.setLayoutParams(params);
        return card;
    }

    public final LinearLayout createColumn() {
        return views.createColumn();
    }

    public final LinearLayout createCard() {
        LinearLayout card = createColumn();
        views.setPaddingDp(card, 12, 10, 12, 10);
        card.setBackground(views.roundedBackground(-1051664, -1183507, 13));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Stacked cards are separated only by this 8dp top margin.
        params.topMargin = dp(8);
        card.setLayoutParams(params);
        return card;
    }

    public final TextView createText(String text, int textSizeSp, int color, boolean bold) {
        return views.createTextView(text, textSizeSp, color, bold);
    }

    public final TextView createActionButton(String text, Runnable action) {
        TextView button = views.createTextView(text, 14, -1, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(views.roundedBackground(-16034244, -16295873, 20));
        views.setPaddingDp(button, 12, 9, 12, 9);
        button.setOnClickListener(new ActionClickListener7(29, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The button spans the full width, inset 16dp on each side.
        params.setMargins(dp(16), dp(10), dp(16), dp(12));
        button.setLayoutParams(params);
        return button;
    }

    public final void addDetailRow(LinearLayout row, String iconName, String label, String value) {
        LinearLayout cell = createColumn();
        LinearLayout title = views.createRow();
        views.addAvatar(title, iconName, -10325398, 14, 4);
        title.addView(createText(label, 11, -10325398, false));
        cell.addView(title);
        cell.addView(createText(value, 15, -15456989, true));
        // Each cell gets width 0 with weight 1, so all cells in one row share its width equally.
        // Three cells each take a third, whatever their text length.
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }

    public final void addAmountRow(LinearLayout row, String label, long cents, int color) {
        LinearLayout cell = createColumn();
        cell.addView(createText(label, 11, -10325398, false));
        cell.addView(createText(formatAmount(cents), 14, color, true));
        // The same equal-share layout as addDetailRow, so amount and detail cells line up when
        // mixed in one row.
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }

    public final void addSection(LinearLayout parent, String iconName, String title) {
        LinearLayout row = views.createRow();
        views.addAvatar(row, iconName, -15456989, 17, 6);
        row.addView(createText(title, 15, -15456989, true));
        views.setPaddingDp(row, 0, 6, 0, 2);
        parent.addView(row);
    }

    public final int dp(int value) {
        return views.dp(value);
    }
}

/*
 * Builds the settings screen in code: a header row with a back arrow and a centred title, then a
 * scrolling column of three rounded cards of tappable rows, followed by two full-width buttons.
 * Every row and button gets a GuardedClickListener that wraps a SettingsActionTask carrying that
 * entry's action number. Dialogs are opened through confirm or alert, which both go through track;
 * track refuses whenever canShow is false and otherwise records the dialog before showing it.
 * close() marks the page closed and dismisses what is still open, and from then on canOpen stays
 * false, so nothing new appears.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The settings page of the 我的 tab. Each row runs one SettingsActionTask; rows that leave the
 * page's own scope hand a key ("security", "privacy", "devices", "update", "feedback", "switch",
 * "logout") to onSelect.
 */
public final class SettingsPage implements AutoCloseable {
    /**
     * Used to create every view, read the display density, start intents and build dialogs.
     */
    public final Activity activity;
    /**
     * Read afresh on each canOpen call, so turning it false blocks new dialogs while the page
     * stays on screen.
     */
    public final BooleanSupplier session;
    /**
     * Raw Consumer; notifySelected hands it the key unchanged.
     */
    public final Consumer onSelect;
    /**
     * The view to attach; the header sits on top and the scroll view fills the remaining height.
     */
    public final LinearLayout root;
    /**
     * Cards and buttons are appended here in call order, so the constructor's call sequence is the
     * on-screen order.
     */
    public final LinearLayout content;
    /** The dialogs opened through track(), so close() can dismiss the ones still open. */
    public final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Kept apart from the tracked list: isShowing reports only on this field, and close dismisses
     * it separately.
     */
    public Dialog dialog;
    /**
     * Set only by close and never reset in this class.
     */
    public boolean closed;

    public SettingsPage(NativeChatActivity activity, BooleanSupplier session, Consumer onSelect) {
        this.activity = activity;
        this.session = session;
        this.onSelect = onSelect;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFAFBF8);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // A 32 sp arrow glyph inside a 60×52 dp box gives a larger touch target than the glyph
        // itself.
        TextView back = createText(32, 0xFF112535, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(new ActionClickListener3(14, this));
        header.addView(back, new LinearLayout.LayoutParams(dp(60), dp(52)));
        TextView title = createText(18, 0xFF112535, "设置");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Matches the back button's width so the title stays centred.
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(60), 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(content);
        // Width -1 is MATCH_PARENT; a height of 0 with weight 1 lets the scroll view take all
        // height below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The first row of each card passes false so no divider sits above it; each later row adds
        // a divider first, e.g. 9, then divider and 10, then divider and 11.
        LinearLayout account = addCard();
        addRow(account, "shield", "账号与安全", 9, false);
        addRow(account, "lock", "隐私与权限", 10, true);
        addRow(account, "devices", "我的设备", 11, true);
        LinearLayout general = addCard();
        addRow(general, "bell", "新消息通知", 12, false);
        addRow(general, "message", "聊天设置", 13, true);
        addRow(general, "font", "字体大小", 14, true);
        addRow(general, "folder", "存储空间", 15, true);
        LinearLayout about = addCard();
        addRow(about, "help", "关于期聊", 0, false);
        addRow(about, "history", "检查更新", 4, true);
        addRow(about, "mail", "意见反馈", 7, true);
        addRow(about, "file", "用户协议", 5, true);
        addRow(about, "shield", "隐私政策", 6, true);
        TextView switchAccount = addButton("切换账号", 0xFF075C4C);
        // The buttons pass 1 as the listener's last argument, while the rows pass 0.
        switchAccount.setOnClickListener(new GuardedClickListener(this, new SettingsActionTask(this, 1), 1));
        TextView logout = addButton("退出登录", 0xFFD74C62);
        logout.setOnClickListener(new GuardedClickListener(this, new SettingsActionTask(this, 8), 1));
    }

    /**
     * Rounds value × density, e.g. at density 2.75 dp(16) = 44 px and dp(1) = 3 px.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize with a plain number uses sp units, so sizes follow the user's font scale.
     */
    public final TextView createText(int sp, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    public final LinearLayout addCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // -1 is the colour passed for the rounded background, with 16 as the corner argument.
        card.setBackground(ChatUtils.createRoundedBackground(activity, -1, 16));
        // Full width and content height (-2), with a 12 dp gap below each card.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        content.addView(card, params);
        return card;
    }

    public final void addRow(LinearLayout card, String icon, String label, int action, boolean withDivider) {
        if (withDivider) {
            View divider = new View(activity);
            divider.setBackgroundColor(0xFFEDF0EF);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
            // The divider is 1 dp tall and inset 16 dp on both sides, so it does not reach the
            // card edges.
            dividerParams.setMargins(dp(16), 0, dp(16), 0);
            card.addView(divider, dividerParams);
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), 0, dp(12), 0);
        row.addView(new IconView2(activity, icon, 0xFF075C4C), new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView name = createText(16, 0xFF112535, label);
        name.setPadding(dp(16), 0, 0, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(createText(24, 0xFF808789, "›"));
        row.setContentDescription(label);
        row.setOnClickListener(new GuardedClickListener(this, new SettingsActionTask(this, action), 0));
        // Rows have a fixed height of 54 dp whatever the label length.
        card.addView(row, new LinearLayout.LayoutParams(-1, dp(54)));
    }

    /**
     * Styled like a card but as a single 52 dp label; it is returned so the caller can attach its
     * listener.
     */
    public final TextView addButton(String label, int color) {
        TextView button = createText(16, color, label);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ChatUtils.createRoundedBackground(activity, -1, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.bottomMargin = dp(12);
        content.addView(button, params);
        return button;
    }

    /** False once closed, while the activity finishes, or when the owner may not show pages. */
    public final boolean canOpen() {
        return !closed && !activity.isFinishing() && session.getAsBoolean();
    }

    public final boolean canShow() {
        return canOpen();
    }

    public final boolean isShowing() {
        // Returns false once the page cannot show, even if the dialog is still on screen.
        return canShow() && dialog != null && dialog.isShowing();
    }

    public final void notifySelected(String key) {
        onSelect.accept(key);
    }

    /**
     * Any exception from startActivity, such as no matching handler, becomes an alert; that alert
     * also goes through track, so it is dropped after close.
     */
    public final void startIntent(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception error) {
            alert("无法打开系统设置", "请在手机系统设置中找到期聊后操作。");
        }
    }

    /** Shows the dialog and keeps it until it is dismissed; nothing is shown once closed. */
    public final void track(AlertDialog next) {
        // A refused dialog is neither recorded nor shown.
        if (!canShow()) {
            return;
        }
        // Recorded before show, so a close that runs while it is visible can still dismiss it.
        dialogs.add(next);
        next.setOnDismissListener(new DismissHandler(this, next, 10));
        next.show();
    }

    /**
     * The cancel button has a null listener, so it only dismisses; the positive button routes the
     * action through DialogChoiceListener.
     */
    public final void confirm(String title, String message, String button, Runnable action) {
        track(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(button, new DialogChoiceListener(this, action, 17))
                .create());
    }

    public final void alert(String title, String message) {
        track(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .create());
    }

    @Override
    public final void close() {
        // Repeated calls return at once, so close is idempotent.
        if (closed) {
            return;
        }
        closed = true;
        // A copy, because each dismiss removes its dialog from the list.
        for (Dialog shown : new ArrayList<>(dialogs)) {
            shown.dismiss();
        }
        // Empties the list even if a dismiss did not remove its own entry.
        dialogs.clear();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

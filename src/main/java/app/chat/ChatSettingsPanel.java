/*
 * Builds the settings screen for a single conversation held as a JSONObject. A title bar sits over
 * a scrolling column of rounded white sections: a profile summary, navigation rows, mute and pin
 * switches, and clear and report rows. The constructor does all layout work, so header is ready to
 * attach once construction returns. Taps go to ChatMenuAction instances indexed 0 to 5, and switch
 * changes go to a SwitchListener, all holding this panel. isActive gates callbacks on the panel
 * being open, the activity not finishing and the supplied condition, and close releases the image
 * loader and any open dialog once.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ChatSettingsPanel implements AutoCloseable {
    public final NativeChatActivity activity;

    public final ApiClient jsonHelper;

    public final JSONObject conversation;

    public final ChatStateCondition condition;

    public final ActionConsumer3 selectionListener;

    public final ChatActionConsumer tracker;

    public final NativeChatConsumer theme;

    /**
     * Owned by this panel; close() closes it.
     */
    public final ImageLoader imageLoader = new ImageLoader();

    public final LinearLayout header;

    /**
     * Column inside the scroll view. newSection appends every section here in call order, which
     * fixes the on-screen order of the groups.
     */
    public final LinearLayout content;

    public final Switch muteSwitch;

    public final Switch pinSwitch;

    /**
     * Both dialog references are dismissed by close() when non-null, so a dialog the panel opens
     * must be stored here to be dismissed with it.
     */
    public Dialog dialog;

    public AlertDialog alertDialog;

    public boolean busy;

    /**
     * Set once by close(). isActive checks it, so selections that arrive after close are dropped.
     */
    public boolean closed;

    public ChatSettingsPanel(NativeChatActivity activity, ApiClient jsonHelper, JSONObject conversation, ChatStateCondition active,
                      ActionConsumer3 selectionListener, ChatActionConsumer tracker, NativeChatConsumer dialogOwner) {
        this.activity = activity;
        this.jsonHelper = jsonHelper;
        this.conversation = conversation;
        this.condition = active;
        this.selectionListener = selectionListener;
        this.tracker = tracker;
        this.theme = dialogOwner;

        // header is the root view: the title bar on top, then the scroll view below it.
        header = ChatUtils.createVerticalLayout(activity);
        header.setBackgroundColor(0xfff5f7f3);
        header.addView(ChatUtils.createTitleBar(activity, "聊天详情",
                new ChatMenuAction(this, 0), null), new LinearLayout.LayoutParams(-1, dp(56)));

        ScrollView scroll = new ScrollView(activity);
        content = ChatUtils.createVerticalLayout(activity);
        content.setPadding(dp(14), dp(22), dp(14), dp(28));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view take all the space left under the 56dp title
        // bar instead of wrapping its content.
        header.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout summary = newSection();
        LinearLayout profileRow = ChatUtils.createCenteredRow(activity);
        profileRow.setPadding(dp(14), dp(16), dp(14), dp(16));
        CircleImageView avatar = new CircleImageView(activity, false, 10);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("peer_image", conversation), conversation.optString("peer_id"));
        profileRow.addView(avatar, new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout summaryText = ChatUtils.createVerticalLayout(activity);
        summaryText.setPadding(dp(12), 0, 0, 0);
        TextView title = ChatUtils.createTextView(activity,
                conversation.optString("title", "聊天"), 18, 0xff172922);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        summaryText.addView(title);
        TextView subtitle = ChatUtils.createTextView(activity, "查看个人资料", 14, 0xff7b827e);
        subtitle.setPadding(0, dp(6), 0, 0);
        profileRow.addView(summaryText, ChatUtils.addWithParams(1, 0, -2, summaryText, subtitle));
        TextView chevron = ChatUtils.createTextView(activity, "›", 26, 0xff7b827e);
        profileRow.addView(chevron);
        // The listener is on the whole profile row, so a tap anywhere in it triggers it, not only
        // on the chevron.
        profileRow.setOnClickListener(new ActionClickListener3(2, this));
        summary.addView(profileRow);

        LinearLayout primary = newSection();
        addRow(primary, new ChatMenuAction(this, 1), "search", "查找聊天记录", false);
        addRow(primary, new ChatMenuAction(this, 2), "photo", "图片与文件", false);

        LinearLayout controls = newSection();
        // optInt returns 0 for a missing key, so each switch starts off unless the conversation
        // sets a non-zero value.
        muteSwitch = addSwitch(controls, "bell", "消息免打扰", conversation.optInt("muted") != 0);
        pinSwitch = addSwitch(controls, "pin", "置顶聊天", conversation.optInt("pinned") != 0);
        addRow(controls, new ChatMenuAction(this, 3), "photo", "设置聊天背景", false);

        // Clear history is the only row drawn in the destructive color; the report row uses the
        // normal color.
        LinearLayout destructive = newSection();
        addRow(destructive, new ChatMenuAction(this, 4), "trash", "清空聊天记录", true);
        addRow(destructive, new ChatMenuAction(this, 5), "help", "投诉", false);
    }

    /**
     * Converts density-independent units to pixels for the activity; every size in this panel goes
     * through it.
     */
    public final int dp(int value) {
        return ChatUtils.dpToPx(activity, value);
    }

    /**
     * Each section gets an 18dp bottom margin to space it from the next group, and is returned so
     * callers can add rows to it.
     */
    public final LinearLayout newSection() {
        LinearLayout section = ChatUtils.createVerticalLayout(activity);
        section.setBackground(ChatUtils.createRoundedBackground(activity, 0xffffffff, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(18);
        content.addView(section, params);
        return section;
    }

    public final LinearLayout createRow(LinearLayout section, String svgName, String label,
                                   boolean destructive) {
        // A divider is inserted before every row except the first, so lines appear only between
        // rows, never above the top row or below the last.
        if (section.getChildCount() != 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(0xffe7e9e6);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
            params.setMargins(dp(14), 0, dp(14), 0);
            section.addView(divider, params);
        }
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        row.setPadding(dp(18), 0, dp(14), 0);
        row.setMinimumHeight(dp(56));
        // Icon and label share one color: red-toned for destructive rows, dark otherwise.
        int color = destructive ? 0xffc64740 : 0xff172922;
        row.addView(new IconView2(activity, svgName, color),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView text = ChatUtils.createTextView(activity, label, 16, color);
        text.setPadding(dp(18), dp(14), dp(8), dp(14));
        ChatUtils.addWeighted(1, 0, -2, row, text);
        section.addView(row);
        return row;
    }

    public final void addRow(LinearLayout section, Runnable action, String svgName,
                        String label, boolean destructive) {
        LinearLayout row = createRow(section, svgName, label, destructive);
        // The chevron is added after the weighted label, so it sits at the right edge.
        row.addView(ChatUtils.createTextView(activity, "›", 26, 0xff7b827e));
        row.setFocusable(true);
        row.setOnClickListener(new ActionClickListener7(2, action));
    }

    /**
     * Switch rows never use the destructive color and get no row click listener; changes arrive
     * only through the switch's own listener.
     */
    public final Switch addSwitch(LinearLayout section, String svgName, String label, boolean checked) {
        LinearLayout row = createRow(section, svgName, label, false);
        Switch toggle = new Switch(activity);
        toggle.setContentDescription(label);
        toggle.setChecked(checked);
        toggle.setThumbTintList(ColorStateList.valueOf(0xffffffff));
        // A state list uses the first entry that matches, so the checked color must come before
        // the empty catch-all array. Swapping them would show the unchecked color in every state.
        toggle.setTrackTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]
        }, new int[]{0xff075b45, 0xffcfd2ce}));
        row.addView(toggle);
        // The listener is attached after setChecked, so setting the initial value does not fire
        // it.
        toggle.setOnCheckedChangeListener(new SwitchListener(0, this));
        return toggle;
    }

    public final boolean isActive() {
        // All three must hold: close not yet called, the activity not finishing, and the caller's
        // condition true.
        return !closed && !activity.isFinishing() && condition.getAsBoolean();
    }

    public final void notifySelected(String selection) {
        // Selections made after close, or while the activity is finishing, are dropped silently.
        if (isActive()) {
            selectionListener.accept(selection);
        }
    }

    @Override
    public final void close() {
        // This guard makes close idempotent: a second call returns at once.
        if (closed) {
            return;
        }
        closed = true;
        imageLoader.close();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

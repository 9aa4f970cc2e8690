package app.chat;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import callbacks.DismissClickListener;
import cn.cyvenor.qingchat.NativeChatActivity;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import app.chat.EmojiUtil;

public final class TradePanel extends LinearLayout {
    public final NativeChatActivity activity;
    public final ChatActionRunnable3 refreshTask;
    public LinearLayout actionBar;

    public JSONArray positions;

    public boolean expanded;
    public boolean showTakeProfit;
    public boolean showStopLoss;
    public int minProfitBps;
    public int minStopBps;
    public final HashMap actionMap;
    public final HashMap cache = new HashMap<>();
    public final SharedPreferences prefs;
    public final Handler handler;
    public boolean ready;
    public JSONArray orders;
    public ToggleState detailPanel;

    public boolean dirty2;

    public LocalDate date;
    public JSONArray historyList;

    public FloatPair buttonStyler;

    public List items;
    public final TextView[] pnlValueViews;
    public ScrollView scrollView;

    public final void addDialogHeader(LinearLayout linearLayout, AlertDialog alertDialog, View view, String str, boolean z) {
        NativeChatActivity nativeChatActivity = this.activity;
        LinearLayout row = ChatUtils.createCenteredRow(nativeChatActivity);
        if (view != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity, 27.0f), ChatUtils.dp(nativeChatActivity, 27.0f));
            layoutParams.rightMargin = ChatUtils.dp(nativeChatActivity, 7.0f);
            row.addView(view, layoutParams);
        }
        TextView styledText = createStyledText(str, 20, -15195617, true);
        styledText.setMaxLines(1);
        styledText.setGravity(16);
        // Shrinks the title from 20sp down to 13sp in 1sp steps to fit one line. Unit 2 is sp.
        styledText.setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1, 2);
        // Zero width with weight 1 lets the title take whatever space the icon and close button
        // leave.
        row.addView(styledText, new LinearLayout.LayoutParams(0, ChatUtils.dp(nativeChatActivity, 34.0f), 1.0f));
        row.addView(createIcon(-8991840, "tradeConfirmCandles"), new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity, 34.0f), ChatUtils.dp(nativeChatActivity, 32.0f)));
        // The close button is added only when z is set; without it the header has no dismiss
        // control.
        if (z) {
            TextView createTabButton = createTabButton("\u00d7", new DismissClickListener(16, alertDialog), false);
            createTabButton.setTextSize(22.0f);
            createTabButton.setContentDescription("\u5173\u95ed\u5f39\u7a97");
            applyButtonStyle(createTabButton);
            row.addView(createTabButton, new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity, 31.0f), ChatUtils.dp(nativeChatActivity, 40.0f)));
        }
        linearLayout.addView(row, new LinearLayout.LayoutParams(-1, ChatUtils.dp(nativeChatActivity, 43.0f)));
    }

    public final void keepScrollPosition() {
        // Read the offset before rebuild(), since rebuilding replaces the scroll content.
        int scrollY = this.scrollView.getScrollY();
        rebuild();
        View scrollView = this.scrollView;
        // Posting defers the task to a later pass of the main loop, after rebuild() has returned.
        scrollView.post(new DeferredActionTask(scrollView, scrollY, 5));
    }

    public final void addInfoRow(int i7, LinearLayout linearLayout, String str, String str2, String str3) {
        // A 1dp divider goes only between rows, never above the first one.
        if (linearLayout.getChildCount() > 0) {
            View view = new View(this.activity);
            view.setBackgroundColor(-1840922);
            NativeChatActivity nativeChatActivity = this.activity;
            linearLayout.addView(view, new LinearLayout.LayoutParams(-1, ChatUtils.dp(nativeChatActivity, 1.0f)));
        }
        LinearLayout row = ChatUtils.createCenteredRow(this.activity);
        if (str != null) {
            NativeChatActivity nativeChatActivity2 = this.activity;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity2, 16.0f), ChatUtils.dp(nativeChatActivity2, 16.0f));
            layoutParams.rightMargin = ChatUtils.dp(nativeChatActivity2, 6.0f);
            row.addView(createIcon(-16749245, str), layoutParams);
        }
        NativeChatActivity nativeChatActivity3 = this.activity;
        row.addView(createStyledText(str2, 12, -9076616, true), new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity3, 76.0f), -2));
        TextView styledText = createStyledText(str3, 13, i7, true);
        // 8388629 is END | CENTER_VERTICAL, which right-aligns the value in the row.
        styledText.setGravity(8388629);
        styledText.setMaxLines(1);
        styledText.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2);
        row.addView(styledText, new LinearLayout.LayoutParams(0, ChatUtils.dp(nativeChatActivity3, 29.0f), 1.0f));
        linearLayout.addView(row);
    }

    public final LinearLayout createTagCard(String str) {
        LinearLayout createVerticalLayout = ChatUtils.createVerticalLayout(this.activity);
        createVerticalLayout.setTag(str);
        setPaddingDp(createVerticalLayout, 15, 11, 15, 13);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{-2034712, -1, -1});
        gradientDrawable.setCornerRadius(ChatUtils.dp(this.activity, 20.0f));
        createVerticalLayout.setBackground(gradientDrawable);
        return createVerticalLayout;
    }

    public final LinearLayout createStopRow2(boolean z) {
        LinearLayout row = ChatUtils.createCenteredRow(this.activity);
        CheckBox checkBox = new CheckBox(this.activity);
        checkBox.setButtonDrawable(new StatusDrawable(this));
        // z picks the stop-loss state; otherwise the take-profit state.
        checkBox.setChecked(z ? this.showStopLoss : this.showTakeProfit);
        checkBox.setText(z ? "\u6b62\u635f" : "\u6b62\u76c8");
        checkBox.setTextSize(10.0f);
        checkBox.setTextColor(-15195617);
        setPaddingDp(checkBox, 0, 0, 0, 0);
        checkBox.setMinHeight(ChatUtils.dp(this.activity, 40.0f));
        checkBox.setOnCheckedChangeListener(new ToggleListener(this, z, 0));
        row.addView(checkBox, new LinearLayout.LayoutParams(ChatUtils.dp(this.activity, 60.0f), -2));
        // The stepper starts from minStopBps when z is set, else from minProfitBps. The two
        // actions share z, so they adjust the same setting.
        LinearLayout stepper = buildStepper("", z ? this.minStopBps : this.minProfitBps, new StopLimitAction(this, z, 0), new StopLimitAction(this, z, 1));
        EmojiUtil.addWeighted(0, -2, 1.0f, row, stepper);
        row.addView(createStyledText("\u70b9", 10, -15195617, false));
        return row;
    }

    public final void showDemoDialog(String str, String str2) {
        // The notice is always appended after a blank line, whatever message is passed.
        new AlertDialog.Builder(this.activity).setTitle(str).setMessage(str2 + "\n\n\u5f53\u524d\u4e3a\u754c\u9762\u6f14\u793a\uff0c\u672a\u8fde\u63a5\u4ea4\u6613\u8d26\u6237\uff0c\u4e0d\u4f1a\u63d0\u4ea4\u771f\u5b9e\u4ea4\u6613\u3002").setPositiveButton("\u77e5\u9053\u4e86", null).show();
    }

    public final LinearLayout createForecastRow(boolean z) {
        NativeChatActivity nativeChatActivity = this.activity;
        LinearLayout createVerticalLayout = ChatUtils.createVerticalLayout(nativeChatActivity);
        createVerticalLayout.setGravity(16);
        setPaddingDp(createVerticalLayout, 6, 0, 6, 0);
        createVerticalLayout.setBackground(createBorderedBackground(z ? -134928 : -1247249, 10, z ? -465691 : -1904154));
        LinearLayout row = ChatUtils.createCenteredRow(nativeChatActivity);
        row.setGravity(16);
        row.addView(createIcon(z ? -1100744 : -16749245, z ? "shield" : "tradeSignal"),
                new LinearLayout.LayoutParams(ChatUtils.dp(nativeChatActivity, 17.0f), ChatUtils.dp(nativeChatActivity, 17.0f)));
        TextView createStyledText = createStyledText(z ? "\u9884\u8ba1\u4e8f\u635f" : "\u9884\u8ba1\u76c8\u5229", 10, -15195617, true);
        setPaddingDp(createStyledText, 4, 0, 3, 0);
        EmojiUtil.addWithWeight(1.0f, 0, -2, row, createStyledText);
        // slot 0 holds the expected loss, slot 1 the expected profit
        int index = !z ? 1 : 0;
        // The dash shows until the value view stored below is filled in.
        TextView valueView = createStyledText("\u2014", 13, z ? -1100744 : -16749245, true);
        this.pnlValueViews[index] = valueView;
        row.addView(valueView);
        createVerticalLayout.addView(row);
        return createVerticalLayout;
    }

    public final void clearPendingRefresh(ToggleState toggleState, boolean z) {
        ToggleState toggleState2 = this.detailPanel;
        // Only the state that is currently pending is cleared. Calls with an older or different
        // ToggleState do nothing, so a late callback cannot cancel a newer refresh.
        if (toggleState == toggleState2) {
            if (toggleState2 != null) {
                // The queued action is removed before the field is nulled, so it cannot still fire
                // after being cleared.
                this.handler.removeCallbacks(toggleState2.action);
                this.detailPanel = null;
            }
            updatePullProgress(0.0d);
            // The toast needs all three: the caller asked for it, the panel is ready, and the view
            // is still attached to a window.
            if (z && this.ready && isAttachedToWindow()) {
                ChatUtils.showToast(this.activity, "\u90e8\u5206\u6570\u636e\u672a\u5237\u65b0\uff0c\u8bf7\u4e0b\u62c9\u91cd\u8bd5");
            }
        }
    }

    public final void sendPositionOrder(JSONObject jSONObject, String str, int i7) {
        String optString = jSONObject.optString("id");
        double optDouble = jSONObject.optDouble("quantity", 0.0d);
        // The key joins kind, position id, quantity and percent, e.g. "close:p1:2.0:50". The
        // double always prints with a decimal point, so a quantity of 2 reads "2.0".
        String str2 = str + ":" + optString + ":" + optDouble + ":" + i7;
        // one reference per order key, reused when the same order is sent again
        String str3 = (String) this.cache.computeIfAbsent(str2, new IdGenerator(7));
        StringBuilder sb = new StringBuilder();
        sb.append("/chat/trading/positions/");
        sb.append(optString);
        sb.append("/");
        sb.append(str);
        // A percent of 0 leaves the "percent" field out of the body entirely, instead of sending
        // zero.
        postOrder(sb.toString(), str2, i7 == 0 ? ApiClient.jsonOf("reference", str3, "expectedQuantity", Double.valueOf(optDouble)) : ApiClient.jsonOf("reference", str3, "expectedQuantity", Double.valueOf(optDouble), "percent", Integer.valueOf(i7)));
    }

    public final void addWithTopMargin(View view, int i7) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = ChatUtils.dp(this.activity, (float) i7);
        // actionBar must already be assigned before this is called.
        this.actionBar.addView(view, layoutParams);
    }
}

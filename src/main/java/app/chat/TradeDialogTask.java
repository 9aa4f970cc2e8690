/*
 * Runnable that performs one TradePanel action on a position or order JSON, chosen by mode. Mode 0
 * opens a partial-close dialog, mode 1 asks to close the position, mode 2 opens a reverse
 * confirmation and mode 3 asks to cancel the order. Any other mode sends a reverse order. Both
 * dialogs are built only while the panel is attached to a window. The partial-close confirm button
 * hands off to JsonResultRunnable in mode 9, and the reverse confirm button to this class in mode
 * 4, which sends the order.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONObject;

public final class TradeDialogTask implements Runnable {
    public final int mode;
    public final TradePanel panel;
    public final JSONObject data;

    public TradeDialogTask(TradePanel tradePanel, JSONObject jSONObject, int i) {
        this.mode = i;
        this.panel = tradePanel;
        this.data = jSONObject;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Partial close: let the user pick 25%, 50% or 75% of the position
                TradePanel panel = this.panel;
                NativeChatActivity activity = panel.activity;
                // A task run for a detached panel shows no dialog; the same check guards the
                // reverse dialog.
                if (panel.isAttachedToWindow()) {
                    int[] percents = {25, 50, 75};
                    // selected is a one-element array, so the row handlers, the updater and the
                    // confirm runnable share one mutable choice. It starts at 1, the position of
                    // 50 in percents.
                    int[] selected = {1};
                    LinearLayout layout = panel.createTagCard("trade-partial-close");
                    AlertDialog dialog = panel.createDialog(layout);
                    panel.addDialogHeader(layout, dialog, panel.createIcon(-16749245, "tradePie"), "平仓部分仓位", true);
                    TextView hint = panel.createStyledText("选择本次平仓的仓位比例", 12, -9076616, false);
                    panel.setPaddingDp(hint, 3, 0, 0, 6);
                    layout.addView(hint);
                    // These arrays are handed to SelectionUpdater before the loop fills them;
                    // arrays are passed by reference, so the updater sees each slot once it is
                    // set.
                    LinearLayout[] rows = new LinearLayout[3];
                    RadioButton[] buttons = new RadioButton[3];
                    TextView[] percentViews = new TextView[3];
                    TextView[] labelViews = new TextView[3];
                    String[] labels = {"平仓 1/4 仓位", "平仓 1/2 仓位", "平仓 3/4 仓位"};
                    SelectionUpdater updater = new SelectionUpdater(panel, percents, selected, rows, buttons, percentViews, labelViews);
                    for (int i = 0; i < 3; i++) {
                        // Text such as 25% is built from the percent value and also serves as the
                        // row's content description.
                        String percent = ChatUtils.concat(new StringBuilder(), percents[i], "%");
                        LinearLayout row = ChatUtils.createCenteredRow(activity);
                        rows[i] = row;
                        panel.setPaddingDp(row, 8, 0, 7, 0);
                        RadioButton button = new RadioButton(activity);
                        buttons[i] = button;
                        // The radio button takes no taps or focus, so both land on the row, whose
                        // ClickHandler in mode 2 is given the row index.
                        button.setClickable(false);
                        button.setFocusable(false);
                        // The row itself carries the accessibility description
                        button.setImportantForAccessibility(2);
                        // The checked state set comes first and the empty set, which matches any
                        // state, comes last. Color lookup takes the first matching set, so this
                        // order is required.
                        button.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                                new int[0]}, new int[]{-16749245, -6972777}));
                        row.addView(button, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 32.0f), -1));
                        percentViews[i] = panel.createStyledText(percent, 18, -15195617, true);
                        ChatUtils.addWeighted(1.0f, 0, -2, row, percentViews[i]);
                        TextView labelView = labelViews[i] = panel.createStyledText(labels[i], 11, -9076616, false);
                        panel.setPaddingDp(labelView, 8, 4, 8, 4);
                        row.addView(labelView);
                        row.setContentDescription(percent);
                        row.setFocusable(true);
                        row.setOnClickListener(new ClickHandler(selected, i, updater, 2));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 43.0f));
                        params.topMargin = ChatUtils.dpToPx(activity, 6.0f);
                        layout.addView(row, params);
                    }
                    // Runs the updater once, after every row and array slot exists and before the
                    // dialog is shown.
                    updater.run();
                    // The confirm button passes the position JSON with the shared percents and
                    // selected arrays, so the runnable reads whatever choice is held when it runs.
                    panel.addBottomButtons(layout, dialog, "确认部分平仓", 1.2f, true,
                            new JsonResultRunnable(panel, this.data, percents, selected, 9));
                    panel.showDialog(dialog);
                }
                return;
            }
            case 1: {
                TradePanel panel = this.panel;
                // confirmClosePositions takes a list, so the single JSON is wrapped in a read-only
                // one-item list. requireNonNull throws if data is null.
                ArrayList list = new ArrayList<>(1);
                list.add(Objects.requireNonNull(this.data));
                panel.confirmClosePositions(Collections.unmodifiableList(list), false);
                return;
            }
            case 2: {
                // Reverse: close the position and open the opposite direction with the same size
                TradePanel panel = this.panel;
                if (panel.isAttachedToWindow()) {
                    JSONObject data = this.data;
                    // The message names the opposite direction: a long position reverses into a
                    // short, and any other direction value, including a missing one, into a long.
                    String direction = "long".equals(data.optString("direction")) ? "做空" : "做多";
                    LinearLayout layout = panel.createTagCard("trade-reverse");
                    AlertDialog dialog = panel.createDialog(layout);
                    panel.addDialogHeader(layout, dialog, panel.createIcon(-16749245, "tradeShieldCheck"), "确认反手", true);
                    TextView message = panel.createStyledText(ChatUtils.concat("平掉当前仓位后，以相同数量",
                            direction,
                            "。按报价结算两笔手续费，新仓位需重新设置止盈止损。"),
                            14, -15195617, false);
                    message.setLineSpacing(ChatUtils.dpToPx(panel.activity, 4.0f), 1.0f);
                    panel.setPaddingDp(message, 3, 9, 3, 14);
                    layout.addView(message);
                    // Confirming runs this class again in mode 4, which lands in the default
                    // branch and sends the reverse order.
                    panel.addBottomButtons(layout, dialog, "确认反手", 1.1f, true, new TradeDialogTask(panel, data, 4));
                    panel.showDialog(dialog);
                }
                return;
            }
            case 3: {
                TradePanel panel = this.panel;
                ArrayList list = new ArrayList<>(1);
                // Wrapped in a read-only one-item list for confirmCancelOrders, with the same null
                // check as mode 1.
                list.add(Objects.requireNonNull(this.data));
                panel.confirmCancelOrders(Collections.unmodifiableList(list));
                return;
            }
            default:
                this.panel.sendPositionOrder(this.data, "reverse", 0);
                return;
        }
    }
}

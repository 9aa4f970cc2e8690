package app.chat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;
import common.Task;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import widget.CalendarView;

public final class TradePanel extends LinearLayout {
    public ChartView chart;
    public LocalDate date;
    public CalendarView calendarView;
    public boolean loading;
    public ScrollView scrollView;
    public long lastLoadMillis;
    public int focusMode;
    public long lastRefreshMillis;
    public long nextRefreshAt;
    public boolean batchRunning;
    public boolean active;
    public TextView priceView;
    public TextView changeView;
    public TextView highView;
    public TextView lowView;
    public boolean ready;
    public int activeTab;
    public int reportPeriod;
    public TextView customButton;
    public QuoteListener quoteListener;
    public boolean loaded;
    public TextView statusView;
    public TextView timeView;
    public LinearLayout positionList;
    public JSONObject accountInfo;
    public AccountListener accountListener;
    public long requestToken;
    public LinearLayout ticketLayout;
    public boolean syncing;
    public LinearLayout extraLayout;
    public JSONArray closedTrades;
    public TextView marketPriceView;
    public EditText amountInput;
    public JSONObject dailySummary;
    public String dayKey = "";
    public final HashMap cache = new HashMap<>();
    public long availableBalance = -1L;
    public long minOrderAmount = 10000L;
    public final RefreshScheduler scheduler;
    public final ArrayList cachedViews;
    public boolean contentReady;
    public List items;
    public final TextView[] actionButtons;
    public String lastError;
    public int maxStopBps;
    public int maxProfitBps;
    public final NativeChatActivity activity;
    public final ApiClient api;
    public final ApiClient tradeApi;
    public final boolean batchConfirm;
    public final OrderStore orderStore;
    public boolean polling;
    public final SharedPreferences prefs;
    public int instrumentIndex;
    public int positionTab;
    public int orderTypeIndex;
    public boolean stopDefaultOn;
    public boolean profitDefaultOn;

    public final void updateQuoteHeader() {
        if (priceView == null) {
            return;
        }
        // A live quote is preferred. Without one, change, percentage, high and low come from the
        // candle stats.
        JSONObject object = quoteFor(currentInstrument().code);
        CandleStats stats = CandleStats.of(this.items);
        double optDouble;
        if (object != null) {
            optDouble = object.optDouble("change");
        } else {
            optDouble = stats.change;
        }
        double optDouble1;
        if (object != null) {
            optDouble1 = object.optDouble("changePercent");
        } else {
            optDouble1 = stats.changePercent;
        }
        // red for a loss, green otherwise
        int i1;
        if (optDouble < 0.0) {
            i1 = -1100744;
        } else {
            i1 = -16749245;
        }
        priceView.setText(formatCurrentPrice());
        priceView.setTextColor(i1);
        String s;
        if (Double.isFinite(optDouble) && Double.isFinite(optDouble1)) {
            // For example, change 1234.5 and 0.34% format as "+1,234.50  +0.34%". Locale.US fixes
            // the separators.
            s = String.format(Locale.US, "%+,.2f  %+.2f%%", Double.valueOf(optDouble), Double.valueOf(optDouble1));
        } else {
            s = "\u2014";
        }
        // The prefix is added only when tradeApi exists and the quote is missing or its status is
        // not "realtime".
        String s1 = tradeApi != null && (object == null || !"realtime".equals(object.optString("status")))
                ? new StringBuilder().append(object == null ? "K\u7ebf\u53c2\u8003" : "\u4f11\u5e02").append("  ")
                .append(s).toString() : s;
        changeView.setText(s1);
        changeView.setTextColor(i1);
        highView.setText(formatPrice(object != null ? object.optDouble("high") : stats.high));
        lowView.setText(formatPrice(object != null ? object.optDouble("low") : stats.low));
    }

    public final void showDatePicker(String s, LocalDate date, LocalDate date1, Consumer consumer) {
        DateSetListener listener = new DateSetListener(2, consumer);
        int year = date.getYear();
        // DatePickerDialog takes a zero-based month, while LocalDate months run from 1 to 12.
        int i1 = date.getMonthValue() - 1;
        int dayOfMonth = date.getDayOfMonth();
        NativeChatActivity activity = this.activity;
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, i1, dayOfMonth);
        dialog.setTitle(s);
        // The latest selectable day is the start of date1 in the device's default zone.
        dialog.getDatePicker().setMaxDate(date1.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.show();
    }

    public final Instrument currentInstrument() {
        // instrumentIndex must be within the bounds of instruments, or this throws.
        return instruments[instrumentIndex];
    }

    public final void updatePositionRow(PositionRow row) {
        JSONObject position = row.position;
        TextView percentView = row.percentView;
        TextView pnlView = row.pnlView;
        double k0 = currentPriceOf(position);
        double optDouble = position.optDouble("openPrice");
        double d1;
        if (Double.isFinite(k0) && optDouble > 0.0) {
            // Return relative to the open price, negated unless the direction is "long". For
            // example, open 100 and current 105 gives 0.05 for long and -0.05 otherwise. A missing
            // or non-positive open price, or a non-finite current price, gives NaN.
            d1 = (k0 - optDouble) / optDouble * ("long".equals(position.optString("direction")) ? 1 : -1);
        } else {
            d1 = Double.NaN;
        }
        // When notional is absent it falls back to margin times leverage. For example, margin 2000
        // at 10x gives 20000, and a 0.05 return gives a P&L of 1000.
        long optLong = position.optLong("notional", position.optLong("margin") * position.optInt("leverage"));
        int i1;
        // NaN is not below zero, so an unknown result takes the non-loss colour.
        if (d1 < 0.0) {
            i1 = -1100744;
        } else {
            i1 = -16749245;
        }
        row.priceView.setText(Double.isFinite(k0) ? row.instrument.formatPrice(k0) : "\u2014");
        pnlView.setText(Double.isFinite(d1) ? formatSignedAmount(Math.round(optLong * d1)) : "\u2014");
        pnlView.setTextColor(i1);
        // An unknown result leaves the percentage blank, while the P&L shows a dash.
        percentView.setText(Double.isFinite(d1) ? String.format(Locale.US, "%+.2f%%", Double.valueOf(d1 * 100.0)) : "");
        percentView.setTextColor(i1);
    }

    public final TextView createPillButton(String s, boolean z, boolean z1, Runnable runnable) {
        TextView view = createTextButton(s, z, z1, runnable);
        view.setTextSize(11.0F);
        view.setHeight(UiUtil.dp(activity, 30.0F));
        // Unselected pills get a flat background. The border takes the accent colour only when z1
        // is set; otherwise it matches the fill.
        if (!z) {
            int i1;
            if (z1) {
                i1 = -525063;
            } else {
                i1 = -986381;
            }
            GradientDrawable drawable = createBorderedBackground(i1, 15, z1 ? -8341609 : i1);
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), drawable, null));
        } else {
            applyButtonStyle(15, view, true);
        }
        setPaddingDp(view, 2, 0, 2, 0);
        return view;
    }

    public final LinearLayout createStopRow(boolean isLoss) {
        // Loss uses slot 0 and profit uses slot 1 in actionButtons. refreshTradeFields treats an
        // empty slot 0 as meaning the ticket is not built yet.
        int index = !isLoss ? 1 : 0;
        NativeChatActivity activity = this.activity;
        LinearLayout row = UiUtil.newRow(activity);
        row.setGravity(16);
        CheckBox box = new CheckBox(activity);
        box.setButtonDrawable(new StatusDrawable(this));
        box.setText(isLoss ? "\u6b62\u635f" : "\u6b62\u76c8");
        box.setTextSize(11.0F);
        box.setTextColor(-15195617);
        setPaddingDp(box, 0, 0, 0, 0);
        box.setChecked(isLoss ? stopDefaultOn : profitDefaultOn);
        box.setMinHeight(UiUtil.dp(activity, 36.0F));
        box.setOnCheckedChangeListener(new ToggleListener(this, isLoss, 1));
        row.addView(box);
        TextView valueView = createSmallButton(formatBps(isLoss ? maxStopBps : maxProfitBps), false, true,
                new StopLimitAction(this, isLoss, 2));
        valueView.setTextSize(10.0F);
        valueView.setTextColor(isLoss ? -1100744 : -16749245);
        valueView.setBackground(createBorderedBackground(-657673, 7, -2038552));
        actionButtons[index] = valueView;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiUtil.dp(activity, 32.0F), 1.0F);
        params.leftMargin = UiUtil.dp(activity, 6.0F);
        row.addView(valueView, params);
        return row;
    }

    public final void refreshTradeFields() {
        if (actionButtons[0] == null) {
            return;
        }
        marketPriceView.setText(formatCurrentPrice());
        String priceStr = normalizeNumber(lastError);
        // a limit order uses the typed price, otherwise the current market price
        double entry = orderTypeIndex == 1 ? priceStr.isEmpty() ? Double.NaN : Double.parseDouble(priceStr)
                : getCurrentPrice();
        updateBracketLabels(true, stopDefaultOn, maxStopBps, entry);
        updateBracketLabels(false, profitDefaultOn, maxProfitBps, entry);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestCandles(null);
        requestAccountData(null);
        requestGameData(null);
    }

    @Override
    public final void onDetachedFromWindow() {
        // State is reset before the superclass detach, and attaching again reloads candles,
        // account and game data.
        reset();
        stopSpeech();
        super.onDetachedFromWindow();
    }

    /** Cancels (orders) or closes (positions) the items one after another, starting at {@code index}. */
    public final void cancelOrClosePositions(List list, int index, int failed, boolean cancel) {
        String s;
        if (cancel) {
            s = "\u64a4\u5355";
        } else {
            s = "\u5e73\u4ed3";
        }
        // Ends the chain once every item has been tried. An empty list lands here at once with
        // zero failures, and batchRunning is cleared only on this path.
        if (index == list.size()) {
            batchRunning = false;
            String s1;
            if (failed == 0) {
                s1 = s.concat("\u5df2\u5b8c\u6210");
            } else {
                // index equals the list size here, so index - failed is the number that succeeded.
                // For example, 5 items with 2 failures reports 3 and 2.
                s1 = new StringBuilder().append("\u5df2").append(s).append(" ").append(index - failed)
                        .append(" \u7b14\uff0c").append(failed)
                        .append(" \u7b14\u672a\u6210\u529f").toString();
            }
            // Spoken only for a close batch with no failures when batchConfirm is on and the
            // alert_close preference is on (the default). Every other outcome shows a toast.
            if (!cancel && failed <= 0 && batchConfirm) {
                if (prefs.getBoolean("alert_close", true)) {
                    speakAlert(s1);
                }
            } else {
                UiUtil.toast(this.activity, s1);
            }
            // Game data is reloaded once after the whole batch, not after each item.
            requestGameData(null);
            return;
        }
        String s1 = ((JSONObject) list.get(index)).optString("id");
        String s2 = "close:" + s1;
        String s3;
        String s4;
        if (cancel) {
            s3 = "/chat/trading/entrust/";
            s4 = "/cancel";
        } else {
            s3 = "/chat/trading/positions/";
            s4 = "/close";
        }
        String s5 = s3 + s1 + s4;
        JSONObject object;
        if (cancel) {
            object = Json.of();
        } else {
            Object[] os = new Object[2];
            os[0] = "reference";
            // The reference is kept in cache under "close:" plus the id. Closing the same position
            // again while the entry is held sends the same reference, not a new one.
            ReferenceFactory factory = new ReferenceFactory(6);
            os[1] = cache.computeIfAbsent(s2, factory);
            object = Json.of(os);
        }
        // The callback carries index and failed so the next item can be chained from the response.
        ListResultCallback callback = new ListResultCallback(this, cancel, s2, list, index, failed);
        tradeApi.post(s5, object, callback);
    }

    public final void request(String s, RequestCounter counter, ResponseHandler handler) {
        if (counter != null) {
            // The counter is optional. It is incremented before the request goes out, and a null
            // counter skips this bookkeeping.
            counter.pending++;
        }
        CountedCallback callback = new CountedCallback(this, handler, counter, 9);
        api.get(s, callback);
    }

    /** Passes each day with its net result to the consumer. */
    public final void forEachDailyNet(ObjLongConsumer consumer) {
        JSONObject summary = this.dailySummary;
        int i1 = 0;
        // A daily summary takes precedence. If it exists but has no "days" array, nothing is
        // emitted and closedTrades is not used.
        if (summary != null) {
            JSONArray array = summary.optJSONArray("days");
            if (array != null) {
                for (; i1 < array.length(); i1++) {
                    JSONObject object = array.optJSONObject(i1);
                    if (object != null) {
                        try {
                            // Days that fail to parse are skipped without stopping the loop.
                            consumer.accept(LocalDate.parse(object.optString("day")), object.optLong("net"));
                        } catch (DateTimeParseException e) {}
                    }
                }
            }
        } else if (hasClosedTrades()) {
            for (; i1 < closedTrades.length(); i1++) {
                JSONObject object = closedTrades.optJSONObject(i1);
                LocalDate date = null;
                if (object != null) {
                    // Trades without a positive closedAt are skipped. The epoch milliseconds are
                    // bucketed by the Asia/Shanghai calendar day, not the device zone.
                    long optLong = object.optLong("closedAt", 0L);
                    if (optLong > 0L) {
                        date = Instant.ofEpochMilli(optLong).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
                    }
                }
                if (date != null) {
                    // Net is pnl minus openFee. For example, pnl 1500 with openFee 200 gives 1300.
                    consumer.accept(date, object.optLong("pnl") - object.optLong("openFee"));
                }
            }
        }
    }

    public final void confirmCancelOrders(List list) {
        if (!list.isEmpty() && !batchRunning) {
            // Nothing is shown for an empty list or while a batch is already running.
            new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u64a4\u9500\u59d4\u6258")
                    .setMessage("\u5171 " + list.size()
                    + " \u7b14\u5f85\u5904\u7406\u59d4\u6258\u3002\u64a4\u5355\u540e\uff0c\u5360\u7528\u7684\u4f59\u989d\u5c06\u9000\u56de\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u786e\u8ba4\u64a4\u5355", new ConfirmClickListener(this, list, 20)).show();
        }
    }

    /** Refreshes the content while keeping scroll position and the amount input's cursor. */
    public final void refreshContentKeepingState() {
        if (isAttachedToWindow() && contentReady) {
            // Only tab 0 is rebuilt in place. On the other tab the ticket is left alone while one
            // of its EditTexts has focus, so typing is not interrupted.
            if (activeTab != 0) {
                if (!(ticketLayout.findFocus() instanceof EditText)) {
                    refreshTicket();
                    return;
                }
            } else {
                int scrollY = scrollView.getScrollY();
                View input = this.amountInput;
                int selectionEnd;
                // -1 means the amount field had no focus, so no cursor is restored.
                if (input != null && input.hasFocus()) {
                    selectionEnd = this.amountInput.getSelectionEnd();
                } else {
                    selectionEnd = -1;
                }
                rebuild();
                // The cursor is restored only when focusMode is 0. It is clamped because the
                // rebuilt field may hold shorter text.
                if (selectionEnd >= 0 && focusMode == 0) {
                    View newInput = this.amountInput;
                    if (newInput != null) {
                        newInput.requestFocus();
                        EditText editText = this.amountInput;
                        editText.setSelection(Math.min(selectionEnd, editText.length()));
                    }
                }
                // Posted so the saved scroll offset is applied after the rebuilt views are laid
                // out.
                scrollView.post(new ScrollRestore(this, scrollY, 9));
            }
        }
    }

    public final void confirmClosePositions(List list, boolean batch) {
        if (!list.isEmpty() && !batchRunning) {
            boolean batchConfirm = this.batchConfirm;
            int i1 = 1;
            // With batchConfirm on and the confirm_batch preference turned off, a batch close
            // skips the dialog. batchRunning is set first so later confirm calls are ignored until
            // the chain ends.
            if (batchConfirm && batch && !prefs.getBoolean("confirm_batch", true)) {
                batchRunning = true;
                cancelOrClosePositions(list, 0, 0, false);
                return;
            }
            LinearLayout layout = createTagCard(batch ? "trade-batch-close" : "trade-single-close");
            AlertDialog dialog = createDialog(layout);
            addDialogHeader(layout, dialog, createIconView(-16749245, "shield"),
                    batch ? "\u4e00\u952e\u5e73\u4ed3" : "\u786e\u8ba4\u5e73\u4ed3", !batch);
            TextView view = createStyledText(batch
                    ? "\u6309\u5f53\u524d\u5e02\u573a\u4ef7\u683c\u5e73\u4ed3\uff0c\u5171 " + list.size()
                    + " \u7b14\u6301\u4ed3\u3002"
                    : "\u6309\u5f53\u524d\u5e02\u573a\u4ef7\u683c\u5e73\u6389\u8fd9\u7b14\u6301\u4ed3\u3002", 13,
                    -9076616, false);
            setPaddingDp(view, 0, 5, 0, batch ? 13 : 0);
            layout.addView(view);
            if (!batch) {
                // A single close shows details only for the first item in the list.
                JSONObject object = (JSONObject) list.get(0);
                Instrument instrument = findInstrument(object.optString("symbol"));
                if (instrument != null) {
                    boolean equals = "long".equals(object.optString("direction"));
                    LinearLayout card = addCard(layout);
                    NativeChatActivity activity = this.activity;
                    ViewGroup group = UiUtil.newRow(activity);
                    group.addView(createInstrumentIcon(instrument),
                            new LinearLayout.LayoutParams(UiUtil.dp(activity, 24.0F), UiUtil.dp(activity, 24.0F)));
                    TextView view1 = createStyledText(instrumentName(instrument), 15, -15195617, true);
                    setPaddingDp(view1, 6, 0, 8, 0);
                    group.addView(view1);
                    group.addView(createBadge(equals ? -16749245 : -1100744, -1,
                            new StringBuilder().append(equals ? "\u591a\u4ed3 " : "\u7a7a\u4ed3 ")
                            .append(object.optInt("leverage")).append("x").toString()));
                    card.addView(group);
                    double optDouble = object.optDouble("openPrice");
                    double k0 = currentPriceOf(object);
                    double d1;
                    // Same return rule as in updatePositionRow (i1 is 1 here). Both places must
                    // stay in step so the dialog matches the row.
                    if (Double.isFinite(k0) && optDouble > 0.0) {
                        d1 = (k0 - optDouble) / optDouble * (!equals ? -1 : i1);
                    } else {
                        d1 = Double.NaN;
                    }
                    long optLong = object.optLong("notional", object.optLong("margin") * object.optInt("leverage"));
                    addInfoRow(-15195617, card, "layers", "\u6301\u4ed3\u6570\u91cf",
                            object.isNull("quantity") ? "\u2014"
                            : new StringBuilder().append(object.optString("quantity"))
                            .append(instrument.code.equals("hsi") ? " \u624b" : " \u5f20").toString());
                    addInfoRow(-15195617, card, "tag", "\u5f00\u4ed3\u5747\u4ef7",
                            Double.isFinite(optDouble) ? instrument.formatPrice(optDouble) : "\u2014");
                    addInfoRow(-15195617, card, "tradeConfirmCandles", "\u5f53\u524d\u4ef7\u683c",
                            Double.isFinite(k0) ? instrument.formatPrice(k0) : "\u2014");
                    addInfoRow(d1 < 0.0 ? -1100744 : -16749245, card, "marketBars", "\u9884\u8ba1\u76c8\u4e8f",
                            Double.isFinite(d1)
                            ? formatSignedAmount(Math.round(optLong * d1))
                            + String.format(Locale.US, "  (%+.2f%%)", Double.valueOf(100.0 * d1)) : "\u2014");
                }
            }
            // Confirm-button weight relative to the cancel button's weight of 1.
            float f = batch ? 1.08F : 1.8F;
            addBottomButtons(layout, dialog, "\u786e\u8ba4\u5e73\u4ed3", f, true, new ChainedAction(this, list, 24));
            showDialog(dialog);
        }
    }

    public final void rebuildKeepingScroll() {
        int scrollY = scrollView.getScrollY();
        rebuild();
        scrollView.post(new ScrollRestore(this, scrollY, 14));
    }

    public final void addBottomButtons(LinearLayout layout, AlertDialog dialog, String s, float f, boolean z,
            Runnable runnable) {
        NativeChatActivity activity = this.activity;
        ViewGroup group = UiUtil.newRow(activity);
        // The cancel button, weight 1, is added only when z is true. The confirm button always
        // gets weight f.
        if (z) {
            TextView view = createDialogButton("\u53d6\u6d88", new Task(16, dialog), false);
            applyButtonStyle(11, view, false);
            view.setTextSize(14.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiUtil.dp(activity, 43.0F), 1.0F);
            params.rightMargin = UiUtil.dp(activity, 7.0F);
            group.addView(view, params);
        }
        TextView view = createDialogButton(s, new ChainedAction(dialog, runnable, 25), true);
        applyButtonStyle(11, view, true);
        view.setTextSize(15.0F);
        group.addView(view, new LinearLayout.LayoutParams(0, UiUtil.dp(activity, 43.0F), f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiUtil.dp(activity, 6.0F);
        layout.addView(group, params);
    }

    public final String priceSourceLabel() {
        JSONObject object = quoteFor(currentInstrument().code);
        // Three labels: no quote falls back to the last candle close, status "close" gets its own
        // label, and anything else counts as the latest price.
        return new StringBuilder()
                .append(object == null ? "\u6700\u8fd1 K \u7ebf\u6536\u76d8\u4ef7 "
                : "close".equals(object.optString("status")) ? "\u4f11\u5e02\u4ef7 " : "\u6700\u65b0\u4ef7 ")
                .append(formatCurrentPrice()).toString();
    }

    public final AlertDialog createDialog(LinearLayout layout) {
        NativeChatActivity activity;
        // The content is wrapped in a ScrollView so tall dialogs can scroll on small screens.
        ScrollView view = new ScrollView(activity = this.activity);
        view.setVerticalScrollBarEnabled(false);
        view.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view, 0, 0, 0, 0);
        return dialog;
    }
}

/*
 * Builds and drives a dialog showing settlement results for a trading game. The constructor lays
 * out a scrolling panel with a header (title, a date-range button and a close button) and an empty
 * list area. loadPage fills that list with loading text and requests one page of settlements for
 * selectedDate and days, passing a LoadCallback that carries a fresh token. showSummary renders a
 * loaded page as a summary card, a stats strip, an order table and optional paging controls, using
 * addStat and addRow for the cells and rows. days, selectedDate, requestSeq and expanded are the
 * mutable state these methods read.
 */
package app.chat;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.capture.TaskDispatcher;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettlementDialog {
    /**
     * Supplies the activity, the view builder, the host that sends requests, the masked flag and
     * number formatting.
     */
    public final PriceRowFactory context;
    public final LinearLayout listLayout;
    public final TextView rangeText;

    public final AlertDialog dialog;

    public final LocalDate initialDate;
    public LocalDate selectedDate;
    /**
     * Length of the range ending at selectedDate. A value of 1 means a single day, and the labels
     * and titles switch form on it.
     */
    public int days = 1;
    public int requestSeq;
    /**
     * When false, only the first five orders are listed, with an all-orders button. When true,
     * every order on the page and the paging controls are shown.
     */
    public boolean expanded;

    public SettlementDialog(PriceRowFactory factory, LocalDate date) {
        this.context = factory;
        SavedAccountStore views = factory.builder;
        this.initialDate = date;
        this.selectedDate = date;
        // root holds the header and the list and is the only child of the ScrollView, so long
        // content scrolls inside the dialog.
        LinearLayout root = views.createColumn();
        root.setTag("game-settlement-details");
        Drawable panelBackground = views.roundedBackground(-1, -197125, 21);
        root.setBackground(panelBackground);
        root.setClipToOutline(true);
        LinearLayout list = views.createColumn();
        this.listLayout = list;

        ScrollView scrollView = new ScrollView(factory.activity);
        scrollView.addView(root);
        // The dialog is created here but this class never calls show on it.
        this.dialog = new AlertDialog.Builder(factory.activity).setView(scrollView).create();

        LinearLayout header = views.createRow(); // header
        views.setPaddingDp(header, 12, 9, 6, 6);
        views.addAvatar(header, "calendarCheck", -16295873, 24, 5);

        LinearLayout titleColumn = views.createColumn();
        titleColumn.addView(views.createTextView("结算详情", 17, -15721962, true));
        titleColumn.addView(views.createTextView("查看历史每日结算数据", 10, -10129044, false));
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        // The range button starts with empty text until loadPage sets its label. TaskDispatcher
        // code 17 receives this dialog.
        this.rangeText = this.context.makeButton("", new TaskDispatcher(17, this));
        this.rangeText.setBackground(views.roundedBackground(-1181458, -2035996, 14));
        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(-2, views.dp(35));
        header.addView(rangeText, rangeParams);

        AlertDialog dialog = this.dialog;
        View closeView = views.createCloseButton(new TaskDispatcher(16, dialog));
        closeView.setBackgroundColor(0);
        header.addView(closeView, new LinearLayout.LayoutParams(views.dp(36), views.dp(44)));

        root.addView(header);

        LinearLayout listLayout = this.listLayout;
        views.setPaddingDp(listLayout, 12, 5, 12, 14);
        root.addView(listLayout);
    }


    /**
     * Starts loading one page: it bumps requestSeq, relabels the range button and replaces the
     * list with loading text. It then sends the query through host.onUpdate with a LoadCallback
     * holding the new token and page.
     */
    public final void loadPage(int requestedPage) {
        // Pre-increment, so the first call sends token 1 and each later call a larger one.
        int token = ++this.requestSeq;
        // With days 7 the label is "最近7天 ▾". With days 1 it is selectedDate in ISO yyyy-MM-dd form
        // followed by " ▾".
        if (this.days == 1) {
            rangeText.setText(selectedDate.toString() + " ▾");
        } else {
            StringBuilder rangeLabel = new StringBuilder();
            rangeLabel.append("最近");
            rangeLabel.append(this.days);
            rangeLabel.append("天");
            rangeLabel.append(" ▾");
            rangeText.setText(rangeLabel.toString());
        }

        LinearLayout listLayout = this.listLayout;
        listLayout.removeAllViews();

        PriceRowFactory builder = this.context;
        String loadingText = "正在加载结算记录…";
        View loadingView = builder.builder.createTextView(loadingText, 13, -10129044, false);
        listLayout.addView(loadingView);

        // LocalDate concatenates in ISO form, so the query carries date=yyyy-MM-dd, the day count
        // and the requested page number.
        String query = "/chat/trading/game/settlements?date=" + this.selectedDate + "&days=" + this.days + "&page=" + requestedPage;
        builder.host.onUpdate(query, new LoadCallback(this, token, requestedPage, 0));
    }

    /**
     * Renders one loaded page into listLayout, in order: summary card, stats strip, table header,
     * order rows and, when expanded, paging controls. It only appends and removes nothing from
     * listLayout.
     */
    public final void showSummary(JSONObject summary, JSONObject orderPage, int page) {
        PriceRowFactory builder = this.context;

            FrameLayout card = new FrameLayout(builder.activity);
            card.setClipToOutline(true);
            SavedAccountStore views = builder.builder;
            Drawable gradient = views.roundedBackground(-1116178, -1772308, 13);
            Drawable wave = new WaveDrawable(true);
            Drawable layered = new LayerDrawable(new Drawable[] { gradient, wave });
            card.setBackground(layered);

            LinearLayout cardContent = views.createColumn();
            views.setPaddingDp(cardContent, 11, 8, 11, 10);

            // With days 7 the title runs from selectedDate minus 6 days to selectedDate, so the
            // range includes both ends.
            String dateTitle = (this.days == 1)
                ? this.selectedDate.toString()
                : this.selectedDate.minusDays((long) (this.days - 1)).toString() + " — " + this.selectedDate.toString();
            String titleText = dateTitle + " 结算";
            cardContent.addView(views.createTextView(titleText, 13, -15721962, true));
            views.addSpacer(cardContent, 4);

            String netLabel = (this.days == 1) ? "当日净盈亏" : "区间净盈亏";
            cardContent.addView(views.createTextView(netLabel, 11, -10129044, false));

            long net = summary.optLong("net");
            String netText = builder.formatSigned(net, true);
            // A non-negative net, or any net while masked, uses the first color; only an unmasked
            // loss uses the second.
            int color = (net >= 0L || builder.masked) ? -16295873 : -4447192;
            cardContent.addView(views.createTextView(netText, 24, color, true));

            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2);
            card.addView(cardContent, contentParams);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            LinearLayout listLayout = this.listLayout;
            listLayout.addView(card, cardParams);

            views.addSpacer(listLayout, 8);

            // count is the summary's total of settled orders, not the number of rows on this page.
            // It drives the count stat, the win rate, the table header and the page total.
            int count = summary.optInt("count");
            LinearLayout stats = views.createRow();
            Drawable statsBg = views.roundedBackground(-788493, -1182482, 10);
            stats.setBackground(statsBg);

            long gross = summary.optLong("gross");
            String grossText = builder.formatSigned(gross, true);
            addStat(stats, "平仓盈亏", grossText);

            long fees = summary.optLong("fees");
            String feesText = builder.formatSigned(fees, false);
            addStat(stats, "手续费", feesText);

            StringBuilder countLabel = new StringBuilder();
            countLabel.append(count);
            countLabel.append(" 笔");
            String countText = countLabel.toString();
            addStat(stats, "平仓笔数", countText);

            String winRateText;
            // A zero count shows a dash instead of computing 0/0, which would be NaN in double
            // arithmetic.
            if (count == 0) {
                winRateText = "—";
            } else {
                int wins = summary.optInt("wins");
                // For example, 3 wins out of 8 gives 37.5, formatted as "37.50%". Locale.ROOT
                // keeps the decimal point as a dot.
                double winRate = (double) wins * 100.0 / (double) count;
                Locale locale = Locale.ROOT;
                Object[] formatArgs = new Object[] { winRate };
                winRateText = String.format(locale, "%.2f%%", formatArgs);
            }
            addStat(stats, "胜率", winRateText);

            int height = views.dp(51);
            LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, height);
            listLayout.addView(stats, statsParams);

            views.addSpacer(listLayout, 8);

            LinearLayout header = views.createRow();
            header.addView(views.createTextView(String.format(Locale.ROOT, "交易明细（%d 笔）", count), 14, -15721962, true),
                    new LinearLayout.LayoutParams(0, -2, 1.0f));

            // The all-orders button appears only while collapsed and with more than five orders.
            // Its RunnableTask gets the current summary, order page and page number.
            if (count > 5 && !this.expanded) {
                TextView allOrdersButton = this.context.makeButton("全部订单 ›", new RunnableTask(this, summary, orderPage, page, 0));
                int btnHeight = views.dp(42);
                header.addView(allOrdersButton, new LinearLayout.LayoutParams(-2, btnHeight));
            }

            int headerHeight = views.dp(42);
            listLayout.addView(header, new LinearLayout.LayoutParams(-1, headerHeight));

            if (count == 0) {
                String empty = "所选日期没有已结算订单";
                listLayout.addView(views.createTextView(empty, 12, -10129044, false));
            } else {
                String[] headerRow = new String[] { "时间", "交易品种", "方向", "投入", "盈亏" };
                addRow(headerRow, null);

                JSONArray orders = orderPage.optJSONArray("orders");
                int maxRows = count > 5 ? 5 : 5;
                if (orders != null) {
                    // Collapsed shows min(orders.length, 5) rows, and expanded shows every order
                    // in the page array.
                    int limit = this.expanded ? orders.length() : (orders.length() < maxRows ? orders.length() : maxRows);
                    for (int idx = 0; idx < limit && (this.expanded || idx < maxRows); idx++) {
                        JSONObject item = orders.optJSONObject(idx);
                        // Null entries and entries without a terms object are skipped, so fewer
                        // rows than limit may appear.
                        JSONObject terms = item == null ? null : item.optJSONObject("terms");
                        if (terms != null) {
                            String symbol = item.optString("symbol");
                            String displaySymbol;
                            switch (symbol) {
                                case "nq":
                                    displaySymbol = "纳指";
                                    break;
                                case "btc":
                                    displaySymbol = "BTC/USDT";
                                    break;
                                case "hsi":
                                    displaySymbol = "恒指";
                                    break;
                                case "gold":
                                    displaySymbol = "黄金";
                                    break;
                                default:
                                    displaySymbol = item.optString("symbol");
                                    break;
                            }

                            // settled_at is in epoch milliseconds and is formatted with the shared
                            // timeFormat. A missing value reads as 0, the epoch start.
                            String time = PriceRowFactory.timeFormat.format(Instant.ofEpochMilli(item.optLong("settled_at")));
                            // Only "up" maps to the long label; any other or missing direction
                            // shows the short label.
                            String direction = "up".equals(terms.optString("direction")) ? "多" : "空";
                            String stake = this.context.formatSigned(terms.optLong("stakeCents"), false);
                            String orderNet = this.context.formatSigned(item.optLong("net"), true);

                            String[] row = {time, displaySymbol, direction, stake, orderNet};
                            addRow(row, item);
                        }
                    }
                }

                // pageSize defaults to 10 when absent. For example, count 23 with pageSize 10
                // gives 22 / 10 + 1 = 3 pages.
                int pageSize = orderPage.optInt("pageSize", 10);
                int totalPages = (count - 1) / pageSize + 1;
                // Paging shows only when expanded with more than one page. Previous appears after
                // page 1 and next before the last page, each as an OffsetRunnable with code 1 or
                // 2.
                if (this.expanded && totalPages > 1) {
                    LinearLayout pagination = views.createRow();
                    pagination.setGravity(17);

                    if (page > 1) {
                        TextView prevBtn = this.context.makeButton("‹ 上一页", new OffsetRunnable(this, page, 1));
                        int prevHeight = views.dp(44);
                        pagination.addView(prevBtn, new LinearLayout.LayoutParams(-2, prevHeight));
                    }

                    View pageIndicator = views.createTextView(page + " / " + totalPages, 12, -10129044, true);
                    pagination.addView(pageIndicator);

                    if (page < totalPages) {
                        TextView nextBtn = this.context.makeButton("下一页 ›", new OffsetRunnable(this, page, 2));
                        int nextHeight = views.dp(44);
                        pagination.addView(nextBtn, new LinearLayout.LayoutParams(-2, nextHeight));
                    }

                    listLayout.addView(pagination);
                }
            }
    }


    /**
     * Adds one centered label-over-value cell with weight 1. From the second cell on, a divider is
     * added first, so dividers sit only between cells.
     */
    public final void addStat(LinearLayout parent, String label, String value) {
        LinearLayout statBox = this.context.builder.createColumn();
        statBox.setGravity(17);
        statBox.addView(this.context.builder.createTextView(label, 10, -10129044, false));
        TextView valueText = this.context.builder.createTextView(value, 12, -16295873, true);
        PriceRowFactory.configureSingleLine(valueText, 12);
        valueText.setGravity(17);
        statBox.addView(valueText, new LinearLayout.LayoutParams(-1, this.context.builder.dp(22)));
        if (parent.getChildCount() > 0) {
            this.context.builder.addDivider(parent, 25);
        }
        parent.addView(statBox, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }

    /**
     * Adds a five-cell table row plus a 1dp rule below it. A null item marks the header row, which
     * gets its own background, a shorter height, bold text and no click listener.
     */
    public final void addRow(String[] cells, JSONObject item) {
        LinearLayout row = this.context.builder.createRow();
        this.context.builder.setPaddingDp(row, 3, 0, 3, 0);
        int bg = item == null ? -1183251 : -1;
        row.setBackgroundColor(bg);
        for (int i = 0; i < cells.length; i++) {
            int color;
            // In data rows only the direction (index 2) and net (index 4) cells are colored; stake
            // and the first two cells keep the default color. While masked, every cell uses the
            // default color.
            if (item != null && i >= 2 && i != 3) {
                if (this.context.masked) {
                    color = -15721962;
                } else {
                    boolean isPositive;
                    // Direction counts as positive for the long label. The net cell uses the
                    // order's own net, so zero counts as positive.
                    if (i == 2) {
                        isPositive = "多".equals(cells[i]);
                    } else {
                        isPositive = item.optLong("net") >= 0;
                    }
                    color = isPositive ? -16295873 : -4447192;
                }
            } else {
                color = -15721962;
            }
            boolean isHeader = item == null || i == 4;
            TextView cell = this.context.builder.createTextView(cells[i], 11, color, isHeader);
            PriceRowFactory.configureSingleLine(cell, 11);
            int horizontalAlign;
            // 8388613 is Gravity.END, 8388611 Gravity.START and 1 CENTER_HORIZONTAL, and OR-ing 16
            // adds vertical centering. Net is end-aligned, direction and stake are centered, and
            // time and symbol start-aligned.
            if (i == 4) {
                horizontalAlign = 8388613;
            } else if (i >= 2) {
                horizontalAlign = 1;
            } else {
                horizontalAlign = 8388611;
            }
            cell.setGravity(horizontalAlign | 16);
            int cellHeight = item == null ? 30 : 39;
            // With zero base width, the weights 1.3, 1.05, 0.55, 1.12 and 1.12 split the row width
            // across the five columns.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, this.context.builder.dp(cellHeight), i == 0 ? 1.3f : (i == 1 ? 1.05f : (i == 2 ? 0.55f : 1.12f)));
            row.addView(cell, params);
        }
        if (item != null) {
            // ActionClickListener5 with code 15 gets this dialog and the row's order object.
            row.setOnClickListener(new ActionClickListener5(this, item, 15));
        }
        this.listLayout.addView(row);
        View hr = new View(this.context.activity);
        hr.setBackgroundColor(-1183507);
        this.listLayout.addView(hr, new LinearLayout.LayoutParams(-1, this.context.builder.dp(1)));
    }

}

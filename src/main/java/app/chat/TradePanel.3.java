package app.chat;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Trading panel that renders the quote banner, K-line chart and analysis cards from the current
 * candle list, and sends the trading and candle requests.
 */
public final class TradePanel extends LinearLayout {
    public static final DateTimeFormatter DATE_FORMATTER;
    public static final List SETTINGS_LIST;
    public LocalDate date;
    public boolean loaded;
    public long floatingProfit;
    public int focusMode;
    public long entrustMargin;
    public long lastRefreshMillis;
    public long lastBonusMillis;
    public boolean batchConfirm;
    public int marketType;
    public TextToSpeech tts;
    public boolean autoRefreshEnabled;
    public TextView priceView;
    public int chartHeight;
    public TextView changeView;
    public TextView highView;
    public TextView lowView;
    public boolean dirty2;
    public int pageIndex;
    public int requestGeneration;
    public JSONObject accountJson;
    public CandleChartView candleChart;
    public boolean expanded;
    public TextView titleView;
    public TextView statusView;
    public TextView detailView;
    public LinearLayout actionsRow;
    public Candle dataSource;
    public boolean dirty;
    public LinearLayout extraLayout;
    public final HashMap cache = new HashMap<>();
    public final Bitmap[] icons = new Bitmap[3];
    public int[] leverageOptions;
    public final Handler handler;
    public final ChatActionRunnable3 refreshTask;
    public boolean ready;
    public List items;
    public String errorText;
    public int defaultLeverage;
    public final NativeChatActivity activity;
    public final ChatResultHandler accountA;
    public final ChatResultHandler api;
    public final boolean ready2;
    public final AssetBonusBanner bonusRequester;
    public final TradeGameView gameHost;
    public final GameRecordsView orderStore;
    public final GameSettingsView footerPanel;
    public boolean active2;
    public int iconStyle;
    public int refreshCount;

    /**
     * Rebuilds the market views from items. The chart data and the overlay are only pushed when
     * allowChartAnimation is true; the title is refreshed whenever the chart exists.
     */
    public final void renderMarket(boolean allowChartAnimation, boolean updateStats) {
        String chartError;
        // An empty errorText means loading is still in progress, so the chart gets the loading
        // text instead of an error.
        if (this.errorText.isEmpty()) {
            chartError = "正在读取 K 线…";
        } else {
            chartError = this.errorText;
        }

        if (this.candleChart != null) {
            if (allowChartAnimation) {
                // The third argument is true for defaultLeverage values below 6 and for exactly 8.
                // For example, 5 and 8 give true, while 6, 7 and 9 give false.
                this.candleChart.setData(this.items, false, this.defaultLeverage < 6 || this.defaultLeverage == 8, updateStats, chartError);
            }
            this.updateTitle();
        }

        if (this.actionsRow != null) {
            // The row is cleared first so that repeated renders replace the banner and cards
            // instead of stacking new copies below the old ones.
            this.actionsRow.removeAllViews();
            final CandleStats stats = CandleStats.fromCandles(this.items);
            final double support = stats.support;
            final double trend = stats.trend;
            final double baseline = stats.baseline;
            // With no candles, last is NaN. The price then shows whatever formatPrice gives for
            // NaN, and the analysis falls back to "行情暂未更新".
            final double last = this.items.isEmpty() ? Double.NaN : ((Candle) this.items.get(this.items.size() - 1)).height;
            LinearLayout header = ViewHelper.createCenteredRow(this.activity);
            header.setTag("market-banner");
            this.setPaddingDp(header, 8, 4, 6, 4);
            GradientDrawable panelBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-393989, -1312526, -6299707});
            panelBg.setCornerRadius(ViewHelper.dpToPx(this.activity, 12.0f));
            panelBg.setStroke(ViewHelper.dpToPx(this.activity, 1.0f), -1510933);
            header.setBackground(panelBg);
            LinearLayout quote = ViewHelper.createVerticalLayout(this.activity);
            LinearLayout title = ViewHelper.createCenteredRow(this.activity);
            title.addView(this.createAssetIcon(this.getCurrentSymbol()), new LinearLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 19.0f), ViewHelper.dpToPx(this.activity, 19.0f)));
            TextView name = this.createStyledText(TradePanel.tradingSymbol(this.getCurrentSymbol()).concat("  ▾"), 11, -15195617, true);
            this.setPaddingDp(name, 4, 0, 0, 0);
            title.addView(name);
            title.setContentDescription("切换行情品种");
            title.setOnClickListener(new PanelClickListener(this, 0));
            quote.addView(title);
            final double change = stats.change;
            // NaN < 0 is false, so a missing change is shown in the same colour as a rise or a
            // zero change.
            final int up = change < 0.0D ? -1100744 : -16749245;
            this.priceView = this.createStyledText(this.formatPrice(last), 21, up, true);
            this.priceView.setMaxLines(1);
            this.priceView.setAutoSizeTextTypeUniformWithConfiguration(12, 21, 1, TypedValue.COMPLEX_UNIT_SP);
            quote.addView(this.priceView, new LinearLayout.LayoutParams(-1, ViewHelper.dpToPx(this.activity, 27.0f)));
            String changeText;
            // A NaN or infinite change shows a dash instead of a signed value and percentage.
            if (Double.isFinite(change)) {
                final String formatValue = this.getCurrentSymbol().formatValue(change);
                // The "+" is only added by hand for non-negative change. "%+.2f" always signs the
                // percentage, and Locale.US keeps the dot as the decimal separator. For example,
                // changePercent 0.834 gives "+0.83%".
                changeText = (change >= 0.0D ? "+" : "") + formatValue + "  " + String.format(Locale.US, "%+.2f%%", stats.changePercent);
            } else {
                changeText = "—";
            }
            this.changeView = this.createStyledText(changeText, 10, up, true);
            this.changeView.setMaxLines(1);
            this.changeView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            quote.addView(this.changeView, new LinearLayout.LayoutParams(-1, ViewHelper.dpToPx(this.activity, 15.0f)));
            header.addView(quote, new LinearLayout.LayoutParams(0, -2, 1.2f));
            TrendChartView trendChart = new TrendChartView(this, this.items);
            LinearLayout.LayoutParams trendParams = new LinearLayout.LayoutParams(0, ViewHelper.dpToPx(this.activity, 39.0f), 0.86f);
            // 80 is Gravity.BOTTOM, so the small trend chart sits on the bottom edge of the
            // banner.
            trendParams.gravity = 80;
            trendParams.rightMargin = ViewHelper.dpToPx(this.activity, 6.0f);
            trendParams.bottomMargin = ViewHelper.dpToPx(this.activity, 1.0f);
            header.addView(trendChart, trendParams);
            View divider = new View(this.activity);
            divider.setBackgroundColor(-2692641);
            header.addView(divider, new LinearLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 1.0f), ViewHelper.dpToPx(this.activity, 41.0f)));
            LinearLayout stats2 = ViewHelper.createVerticalLayout(this.activity);
            this.setPaddingDp(stats2, 5, 0, 0, 0);
            this.highView = this.addStatRow(stats2, "24H最高", this.formatPrice(stats.rangeHigh));
            this.lowView = this.addStatRow(stats2, "24H最低", this.formatPrice(stats.rangeLow));
            this.addStatRow(stats2, "24H成交额", "—");
            header.addView(stats2, new LinearLayout.LayoutParams(0, -2, 1.22f));
            FrameLayout roundIcon = new FrameLayout(this.activity);
            GradientDrawable coin = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-4591665, -13256830});
            coin.setShape(GradientDrawable.OVAL);
            coin.setStroke(ViewHelper.dpToPx(this.activity, 2.0f), -2820643);
            roundIcon.setBackground(coin);
            roundIcon.setRotation(-12.0f);
            // Only iconStyle 1 uses the gold icon. Every other value shows the current symbol's
            // asset icon.
            View iconView = this.iconStyle == 1
                    ? this.createIcon(-1967385, "tradeGold")
                    : this.createAssetIcon(this.getCurrentSymbol());
            // Gravity can only be set on a text-based icon. Other view types are added as they
            // are.
            if (iconView instanceof TextView) {
                ((TextView) iconView).setGravity(Gravity.CENTER);
            }
            roundIcon.addView(iconView, new FrameLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 29.0f), ViewHelper.dpToPx(this.activity, 29.0f), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 40.0f), ViewHelper.dpToPx(this.activity, 40.0f));
            iconParams.leftMargin = ViewHelper.dpToPx(this.activity, 6.0f);
            header.addView(roundIcon, iconParams);
            this.actionsRow.addView(header, new LinearLayout.LayoutParams(-1, ViewHelper.dpToPx(this.activity, 83.0f)));
            LinearLayout preview = ViewHelper.createCenteredRow(this.activity);
            preview.setGravity(Gravity.TOP);

            LinearLayout card = ViewHelper.createCenteredRow(this.activity);
            card.setGravity(Gravity.TOP);
            LinearLayout sentiment = this.buildCard();
            sentiment.addView(this.buildLabelRow("多空情绪", "tradeCircle"));
            sentiment.addView(new IconView4(this, stats.score), new LinearLayout.LayoutParams(-1, ViewHelper.dpToPx(this.activity, 52.0f)));
            TextView sentimentHint = this.createStyledText("上涨周期占比", 8, -9076616, false);
            sentimentHint.setGravity(Gravity.CENTER);
            sentiment.addView(sentimentHint);
            this.addWeightedChild(card, sentiment, 1.0f, 0);
            LinearLayout levels = this.buildCard();
            levels.addView(this.buildLabelRow("关键支撑/压力", "layers"));
            this.addValueRow(levels, "压力位", stats.resistance, false);
            this.addValueRow(levels, "支撑位", stats.support, true);
            this.addWeightedChild(card, levels, 1.0f, 5);
            this.addWeightedChild(preview, card, 1.34f, 0);
            String summary;
            LinearLayout analysis = this.buildCard();
            analysis.setTag("market-analysis");
            LinearLayout analysisHeader = this.buildLabelRow("行情分析", "tradeSignal");
            analysisHeader.addView(this.createStyledText("›", 14, -9076616, true));
            analysis.addView(analysisHeader);
            String direction;
            // "Bullish" needs the price above the baseline and a positive trend. "Bearish" needs
            // both the other way. Equal values or mixed signals read as sideways.
            if (!Double.isFinite(last) || !Double.isFinite(baseline) || !Double.isFinite(trend)) {
                direction = "行情暂未更新";
            } else if (last > baseline && trend > 0.0D) {
                direction = "短线偏多";
            } else if (last < baseline && trend < 0.0D) {
                direction = "短线偏空";
            } else {
                direction = "短线震荡";
            }

            final double resistance = stats.resistance;
            if (Double.isFinite(support) && Double.isFinite(resistance)) {
                // Below the baseline the resistance level is watched, otherwise the support level.
                StringBuilder builder = new StringBuilder();
                builder.append(direction);
                builder.append("，关注 ");
                // A NaN last or baseline does not count as below, so in that case the support
                // level is shown with "支撑".
                builder.append(this.formatPrice(!(last < baseline) ? support : resistance));
                if (last < baseline) {
                    builder.append(" 压力。");
                } else {
                    builder.append(" 支撑。");
                }
                summary = builder.toString();
            } else {
                summary = direction;
            }

            LinearLayout analysisBody = ViewHelper.createCenteredRow(this.activity);
            LinearLayout analysisLeft = ViewHelper.createVerticalLayout(this.activity);
            TextView analysisTag = this.createChip(-681168, -1, "行情解读");
            analysisTag.setTextSize(9.0f);
            analysisLeft.addView(analysisTag, new LinearLayout.LayoutParams(-2, -2));
            TextView analysisText = this.createStyledText(summary, 9, -15195617, false);
            this.setPaddingDp(analysisText, 0, 3, 0, 0);
            analysisText.setMaxLines(3);
            analysisLeft.addView(analysisText);
            analysisBody.addView(analysisLeft, new LinearLayout.LayoutParams(0, -2, 1.0f));
            FrameLayout robot = new FrameLayout(this.activity);
            GradientDrawable robotBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-3083553, -1378319});
            robotBg.setShape(GradientDrawable.OVAL);
            robot.setBackground(robotBg);
            robot.addView(this.createIcon(-16221874, "robot"), new FrameLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 20.0f), ViewHelper.dpToPx(this.activity, 20.0f), Gravity.CENTER));
            analysisBody.addView(robot, new LinearLayout.LayoutParams(ViewHelper.dpToPx(this.activity, 29.0f), ViewHelper.dpToPx(this.activity, 29.0f)));
            analysis.addView(analysisBody);
            analysisHeader.setContentDescription("查看行情分析");
            analysisHeader.setOnClickListener(new AnalysisClickListener(this, summary, 0));
            this.addWeightedChild(preview, analysis, 1.0f, 5);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, ViewHelper.dpToPx(this.activity, 96.0f));
            previewParams.topMargin = ViewHelper.dpToPx(this.activity, 5.0f);
            this.actionsRow.addView(preview, previewParams);

            // The error line is only added when there is error text. Tapping it goes through
            // PanelClickListener with index 5.
            if (!this.errorText.isEmpty()) {
                TextView error = this.createStyledText(this.errorText, 9, -9076616, false);
                this.setPaddingDp(error, 4, 5, 4, 0);
                error.setOnClickListener(new PanelClickListener(this, 5));
                this.actionsRow.addView(error);
            }

            this.refreshQuoteHeader();
        }

        // The overlay chart is only drawn for focusMode 0 and marketType 0 while active2 is set.
        // If overlayFrame is null, nothing is replaced.
        if (this.active2 && this.focusMode == 0 && this.marketType == 0 && allowChartAnimation) {
            TrendChartView overlay = new TrendChartView(this, this.items);
            if (this.gameHost.overlayFrame != null) {
                this.gameHost.overlayFrame.removeAllViews();
                this.gameHost.overlayFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            }
        }

        if (this.statusView != null) {
            this.statusView.setText(this.formatCurrentPrice());
        }
        if (this.detailView != null) {
            this.detailView.setText(this.buildStatusText());
        }
        this.refreshTradeFields();
    }

    public final void requestGameData(ToggleState settings) {
        // Nothing is sent without an api handler, while detached, or before ready is set. In those
        // cases requestGeneration also stays unchanged.
        if (this.api != null && this.isAttachedToWindow() && this.ready) {
            // Each response handler is given this generation so that stale replies can be told apart.
            int generation = this.requestGeneration + 1;
            this.requestGeneration = generation;
            if (this.gameHost != null) {
                // All six requests share one generation value. Each handler gets its own index
                // from 0 to 5.
                this.requestWithCallback("/chat/trading/game/config", settings, new TradingResponseHandler(this, generation, 0));
                // Preferences are only asked for while no account JSON is held. requestPreferences
                // also guards itself with the expanded flag.
                if (this.accountJson == null) {
                    this.requestPreferences();
                }
                this.requestGameConfig(settings, true);
            }
            // The bonus request is only sent when a bonus banner exists.
            if (this.bonusRequester != null) {
                this.requestWithCallback("/chat/trading/game/bonus", settings, new TradingResponseHandler(this, generation, 1));
            }
            this.requestWithCallback("/chat/trading/config", settings, new TradingResponseHandler(this, generation, 2));
            this.requestWithCallback("/chat/trading/account", settings, new TradingResponseHandler(this, generation, 3));
            this.requestWithCallback("/chat/trading/positions", settings, new TradingResponseHandler(this, generation, 4));
            this.requestWithCallback("/chat/trading/entrust", settings, new TradingResponseHandler(this, generation, 5));
        }
    }

    public final void updateTitle() {
        final Candle currentBar = this.dataSource;
        DateTimeFormatter formatter = DATE_FORMATTER;
        // A selected bar shows its own values: x is labelled as open, height as close, y as high
        // and width as low.
        if (currentBar != null) {
            final SymbolInfo symbol = this.getCurrentSymbol();
            this.titleView.setText(formatter.format(Instant.ofEpochMilli(this.dataSource.id)) + "  开 " + symbol.formatValue(this.dataSource.x) + "  收 " + symbol.formatValue(this.dataSource.height) + "\n高 " + symbol.formatValue(this.dataSource.y) + "  低 " + symbol.formatValue(this.dataSource.width));
        } else {
            // With no candles, only errorText is shown. Otherwise the time of the last candle is
            // shown, and errorText is appended after " · " when it is not empty.
            final String infoText = this.items.isEmpty() ? this.errorText : "最近一根 " + formatter.format(Instant.ofEpochMilli(((Candle) this.items.get(this.items.size() - 1)).id));
            final String extraText;
            if (!this.items.isEmpty() && !this.errorText.isEmpty()) {
                extraText = infoText + " · " + this.errorText;
            } else {
                extraText = infoText;
            }

            String decoratedTitle;
            if (this.api != null) {
                String jSymbol = this.getCurrentSymbol().name;
                // Any symbol name not listed falls through to the default source label.
                decoratedTitle = switch (jSymbol) {
                    case "nq" -> "Gate TradFi · NAS100";
                    case "gold" -> "OKX · XAU-USDT-SWAP";
                    case "btc" -> "OKX · BTC-USDT-SWAP";
                    default -> "Gate TradFi · HK50";
                };
            } else {
                String jSymbol = this.getCurrentSymbol().currency;
                decoratedTitle = jSymbol;
            }

            // A second line is only added when there is extra text, so an empty extra text leaves
            // the title as a single line.
            this.titleView.setText(decoratedTitle + (extraText.isEmpty() ? "" : "\n" + extraText));
        }
    }

    public final void requestCandles(ToggleState settings) {
        if (this.ready && this.isAttachedToWindow()) {
            // Candles are only loaded while focusMode is 0.
            if (this.focusMode != 0) {
                return;
            }

            // dirty2 marks a request already in flight, so calls made meanwhile return here and
            // send nothing.
            if (this.dirty2) {
                return;
            }

            // The pending scheduled refresh is cancelled so it cannot fire while this request is
            // running.
            this.handler.removeCallbacks(this.refreshTask);
            this.dirty2 = true;
            // The page index, leverage and symbol are captured at send time and handed to the
            // response handler together.
            final int requestSeq = this.pageIndex;
            final int defaultLeverage = this.defaultLeverage;
            final String symbol = this.getCurrentSymbol().name;
            String query = ViewHelper.getCandlesPath(defaultLeverage, symbol);
            // With an api handler, only the query from '?' onward is kept. For example, "/a/b?s=1"
            // becomes "/chat/trading/candles?s=1".
            this.requestWithCallback(this.api != null ? "/chat/trading/candles" + query.substring(query.indexOf('?')) : query,
                    settings, new CandleResponseHandler(this, requestSeq, symbol, defaultLeverage));
        }
    }

    public final void showDialog(AlertDialog dialog) {
        // The transparent background and the width are applied after show(). The width is capped
        // at 390dp and keeps a 30dp margin on narrow screens. For example, at density 2 on a 720px
        // screen, the width is min(780, 660) = 660px.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = Math.min(ViewHelper.dpToPx(activity, 390.0f), getResources().getDisplayMetrics().widthPixels - ViewHelper.dpToPx(activity, 30.0f));
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void requestPreferences() {
        // The expanded flag is set before the call, so preferences are requested at most once
        // while it stays true.
        if (this.api != null && this.footerPanel != null && !this.expanded && this.ready && this.isAttachedToWindow()) {
            this.expanded = true;
            SettingsSaveCallback callback = new SettingsSaveCallback(this, 2);
            this.accountA.onUpdate("/chat/trading/game/preferences", callback);
        }
    }
}

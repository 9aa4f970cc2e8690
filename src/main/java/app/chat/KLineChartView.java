/*
 * Renders a scrollable, zoomable price chart from a list of Candle records: a candle or close-line
 * pane with overlay indicators, an optional volume pane and an optional lower indicator pane.
 * setData replaces the candles, rebuilds the close and date-label arrays, recomputes both
 * indicator sets through recomputeIndicators, and reports the selection through the listener.
 * onDraw derives the visible index window, step width and plot edges, then stores them in fields.
 * indexToX, drawSeries and drawPriceTag read those fields, so they give valid positions only after
 * onDraw has laid out the frame. Touches feed a scale detector and a gesture detector, and
 * scroller flings are turned into a candle offset in computeScroll.
 */
package app.chat;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import gesture.ChartGestureListener;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class KLineChartView extends View {
    /**
     * Candle body and wick colour when close is at or above open; it also colours the close line
     * in line mode, the latest-close marker and non-negative MACD bars.
     */
    private static final int UP_COLOR = -16285368;
    private static final int DOWN_COLOR = -1689797;
    /**
     * Used instead of MA_COLORS for the overlay lines and their legend when mainIndicator is
     * "trade-ma". Entries are picked by series position, so there must be at least as many colours
     * as series.
     */
    public static final int[] TRADE_COLORS =
            new int[]{-16285368, -1214208, -6670383};
    public static final int[] MA_COLORS =
            new int[]{-3380470, -14326049, -6670383};
    private static final int NEUTRAL_COLOR = -10194321;
    private static final int TEXT_COLOR = -15457247;
    private static final int GRID_COLOR = -1315609;
    private static final int SELECT_COLOR = -10324115;
    private static final int VOLUME_UP_COLOR = -12212361;
    private static final int VOLUME_DOWN_COLOR = -1153698;
    /**
     * Both formatters use a fixed zone and Locale.ROOT, so axis labels do not change with the
     * device's zone or language.
     */
    public static final DateTimeFormatter SHORT_DATE =
            DateTimeFormatter.ofPattern("MM-dd", Locale.ROOT)
                    .withZone(ZoneId.of("Asia/Shanghai"));
    public static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
                    .withZone(ZoneId.of("Asia/Shanghai"));
    /**
     * The label arrays are parallel to the series order built in recomputeIndicators; drawLegend
     * indexes them by series position.
     */
    public static final String[] MA_PERIODS = {"5", "10", "20"};
    public static final String[] EMA_PERIODS = {"20", "60", "120"};
    public static final String[] BOLL_LABELS = {"中", "上", "下"};
    public static final String[] MACD_LABELS = {"DIF", "DEA", "柱"};
    public static final String[] KDJ_LABELS = {"K", "D", "J"};
    public static final String[] RSI_PERIODS = {"6", "12", "24"};
    public static final String[] NO_LABELS = new String[0];
    /**
     * DecimalFormat instances are not thread-safe, so each thread gets its own copy.
     */
    public static final ThreadLocal<DecimalFormat> PRICE_FORMAT =
            ThreadLocal.withInitial(new DecimalFormatSupplier(0));
    public static final ThreadLocal<DecimalFormat> COUNT_FORMAT =
            ThreadLocal.withInitial(new DecimalFormatSupplier(1));

    /**
     * One Paint is shared by every draw helper, and each helper sets the colour and size it needs.
     * drawSeries switches it back to FILL after stroking, so later drawRect calls fill.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawSeries on every call to avoid allocating a Path per line per frame.
     */
    public final Path linePath = new Path();
    public final OverScroller scroller;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /**
     * Receives the selected candle, or null when the selection is cleared.
     */
    public final Consumer<Candle> selectionListener;

    public List<Candle> candles = Collections.emptyList();
    public String mainIndicator = "EMA";
    public String subIndicator = "MACD";
    public String loadingText = "正在读取历史行情…";
    /**
     * Indexed as [line][candleIndex]; each line has one entry per candle, and unfilled warm-up
     * positions are expected to be non-finite.
     */
    public double[][] mainSeries = new double[0][];
    public double[][] subSeries = new double[0][];
    public boolean showVolume = true;
    public boolean lineMode;
    public int selectedIndex = -1;
    public float density;
    /**
     * Width of the viewport measured in candles; it may be fractional. A reset sets it to 90 in
     * line mode and 52 otherwise.
     */
    public float visibleSpan = 52f;
    /**
     * Distance in candles from the newest candle to the right edge of the viewport: 0 shows the
     * newest data. scrollByCandles keeps it within [0, size - visibleCount].
     */
    public float scrollOffset;
    /**
     * Converts the scroller's pixel position to candles in computeScroll; while it is not
     * positive, fling updates are ignored.
     */
    public float pixelsPerCandle;
    /**
     * startOffset through plotRight are rewritten by onDraw on every frame and describe the
     * current layout in density-independent units.
     */
    public float startOffset;
    public int firstIndex;
    public int lastIndex;
    public float stepX;
    public float plotLeft;
    public float plotRight;
    public double[] closes = new double[0];
    public String[] dateLabels = new String[0];
    /**
     * Becomes true once a second pointer appears and stays true until the next ACTION_DOWN. While
     * it is set, single-finger gestures are not processed.
     */
    public boolean multiTouch;

    public KLineChartView(Activity activity, Consumer<Candle> selectionListener) {
        super(activity);
        this.selectionListener = selectionListener;
        scroller = new OverScroller(activity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("历史行情图。轻触查看单根价格，横滑查看历史，双指缩放");
        scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(this));
        gestureDetector = new GestureDetector(activity,
                new ChartGestureListener(2, this));
        // Long press, double tap and quick scale are turned off, so a double-tap-and-drag does not
        // zoom.
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetector.setOnDoubleTapListener(null);
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * Non-finite values, such as an indicator's warm-up NaNs, are shown as a dash instead of "NaN"
     * or "∞".
     */
    public static String formatValue(double value) {
        if (Double.isFinite(value)) {
            return PRICE_FORMAT.get().format(value);
        }
        return "—";
    }

    /** Maps a value in [min, max] linearly onto the vertical range, with max at the top. */
    public static float valueToY(double value, double min, double max, float top, float bottom) {
        // Example: value 150 with min 100, max 200, top 20 and bottom 120 gives 120 - 50*100/100 =
        // 70. Callers must make max greater than min, or the division yields a non-finite
        // coordinate.
        return (float) (bottom - (value - min) * (bottom - top) / (max - min));
    }

    /** Draws the visible part of a series as a polyline, breaking it at non-finite values. */
    public final void drawSeries(Canvas canvas, double[] values, double min, double max,
                                 float top, float bottom, int color) {
        // Only indices firstIndex..lastIndex-1 are read, so values must cover at least lastIndex
        // entries.
        Path path = linePath;
        path.reset();
        boolean drawing = false;
        for (int i = firstIndex; i < lastIndex; i++) {
            // A NaN ends the current run, and the next finite point starts a new subpath with
            // moveTo. For values NaN, NaN, 5, 6 the path is moveTo(index 2), then lineTo(index 3).
            if (!Double.isFinite(values[i])) {
                drawing = false;
            } else {
                float x = indexToX(i);
                float y = valueToY(values[i], min, max, top, bottom);
                if (drawing) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                }
                drawing = true;
            }
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawPriceTag(Canvas canvas, int index, double price, float y) {
        // Keeps the centred label at least 26dp inside each plot edge so it is not cut off near
        // the borders.
        float x = Math.max(plotLeft + 26f, Math.min(plotRight - 26f, indexToX(index)));
        drawText(canvas, formatValue(price), x, y, 10f, TEXT_COLOR, Paint.Align.CENTER);
    }

    public final void drawLegend(Canvas canvas, String title, String[] labels,
                                 double[][] series, int index, float y) {
        // An empty series array draws nothing, not even the title. Otherwise labels must have an
        // entry for each series, and index must be valid in every line.
        if (series.length != 0) {
            float left = plotLeft;
            drawText(canvas, title, left, y, 10f, TEXT_COLOR, Paint.Align.LEFT);
            float x = paint.measureText(title) + 7f + left;
            // Trade colours apply only to the main legend titled "MA" in trade-ma mode; the
            // lower-pane legend keeps MA_COLORS.
            int[] colors = "trade-ma".equals(mainIndicator) && "MA".equals(title)
                    ? TRADE_COLORS : MA_COLORS;
            for (int i = 0; i < series.length; i++) {
                double value = series[i][index];
                String text = labels[i] + " " + formatValue(value);
                drawText(canvas, text, x, y, 9f, colors[i], Paint.Align.LEFT);
                x += paint.measureText(text) + 6f;
            }
        }
    }

    @Override
    public final void computeScroll() {
        // The scroller's current x is treated as an absolute pixel offset and divided by
        // pixelsPerCandle to give an offset in candles, which scrollByCandles then clamps.
        if (scroller.computeScrollOffset() && pixelsPerCandle > 0) {
            scrollByCandles(scroller.getCurrX() / pixelsPerCandle);
        }
    }

    public final void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2,
                                  int color) {
        paint.setColor(color);
        paint.setStrokeWidth(1f);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        // -1 clears the selection and sends null to the listener. Any other index must be below
        // candles.size(), or get throws.
        Candle candle = index >= 0 ? candles.get(index) : null;
        selectionListener.accept(candle);
        invalidate();
    }

    public final void scrollByCandles(float offset) {
        // Example: with 200 candles and a span of 52 the offset is clamped to [0, 148]. With fewer
        // candles than the span, visibleCount equals the size and the only allowed offset is 0.
        scrollOffset = Math.max(0f, Math.min(candles.size() - visibleCount(), offset));
        postInvalidateOnAnimation();
    }

    public final void setData(List<Candle> next, boolean lineMode, boolean longRange,
                              boolean reset, String emptyText) {
        // The selected candle's timestamp is captured before the list is replaced, so the same
        // candle can be reselected in the new data.
        long unchangedFocusTime = 0;
        if (selectedIndex >= 0 && selectedIndex < candles.size()) {
            unchangedFocusTime = candles.get(selectedIndex).time;
        }
        // An empty list uses 0 as its newest time, so clearing or filling an empty chart counts as
        // a change of newest time.
        long currentLastTime = candles.isEmpty()
                ? 0
                : candles.get(candles.size() - 1).time;
        long nextLastTime = next.isEmpty()
                ? 0
                : next.get(next.size() - 1).time;
        // A running fling is stopped on reset or when the newest timestamp changes, because its
        // offset no longer matches the new data.
        if (reset || nextLastTime != currentLastTime) {
            scroller.forceFinished(true);
        }
        if (reset) {
            scrollOffset = 0;
            visibleSpan = lineMode ? 90f : 52f;
        } else if (scrollOffset > 0) {
            // Keep the viewed range in place when newer candles are appended.
            for (int i = next.size() - 1; i >= 0; i--) {
                // Each candle newer than the old newest one pushes the offset right by one candle.
                // Example: offset 10 with 3 appended candles becomes 13. At offset 0 nothing is
                // added, so the view keeps following the newest data.
                if (next.get(i).time <= currentLastTime) {
                    break;
                }
                scrollOffset += 1f;
            }
        }
        candles = next;
        this.lineMode = lineMode;
        closes = new double[next.size()];
        for (int i = 0; i < closes.length; i++) {
            closes[i] = next.get(i).close;
        }
        dateLabels = new String[candles.size()];
        for (int i = 0; i < dateLabels.length; i++) {
            dateLabels[i] = (longRange ? DATE_TIME : SHORT_DATE)
                    .format(Instant.ofEpochMilli(candles.get(i).time));
        }
        loadingText = emptyText;
        // The offset is clamped with visibleSpan rather than visibleCount; when there are fewer
        // candles than the span, both give a bound of 0.
        scrollOffset = Math.min(scrollOffset,
                Math.max(0f, candles.size() - visibleSpan));
        selectedIndex = -1;
        // Reselection matches on exact time. If timestamps repeat, the last match wins, and a
        // captured time of 0 is never restored.
        if (!reset && unchangedFocusTime > 0) {
            for (int i = 0; i < candles.size(); i++) {
                if (candles.get(i).time == unchangedFocusTime) {
                    selectedIndex = i;
                }
            }
        }
        // Must run after closes and candles are replaced, because both indicator builders read
        // them.
        recomputeIndicators();
        // Always notifies the listener, even when the selection ends up cleared (null).
        setSelectedIndex(selectedIndex);
    }

    public final void drawText(Canvas canvas, String text, float x, float y, float size,
                               int color, Paint.Align align) {
        // Typeface and alignment are reset on every call, because other helpers leave the shared
        // Paint in arbitrary states.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    public final void recomputeIndicators() {
        double[] values = closes;
        double[][] main;
        // An unrecognised indicator name produces an empty array, so no overlay lines or main
        // legend are drawn.
        switch (mainIndicator) {
            case "MA":
                main = new double[][]{ChatUtils.sma(values, 5), ChatUtils.sma(values, 10),
                        ChatUtils.sma(values, 20)};
                break;
            case "EMA":
                main = new double[][]{ChatUtils.ema(values, 20), ChatUtils.ema(values, 60),
                        ChatUtils.ema(values, 120)};
                break;
            case "BOLL": {
                // Bollinger bands: 20-period mean with two standard deviations above and below.
                double[] middle = ChatUtils.sma(values, 20);
                double[] upper = ChatUtils.createNaNArray(values.length);
                double[] lower = ChatUtils.createNaNArray(values.length);
                // The first full 20-value window ends at index 19, so earlier band entries stay
                // NaN. The deviation divides by 20 (population form). Example: 20 equal closes
                // give a band of 0, so upper and lower equal the middle.
                for (int i = 19; i < values.length; i++) {
                    double sum = 0.0;
                    for (int j = i - 19; j <= i; j++) {
                        sum += Math.pow(values[j] - middle[i], 2.0);
                    }
                    double band = Math.sqrt(sum / 20.0) * 2.0;
                    upper[i] = middle[i] + band;
                    lower[i] = middle[i] - band;
                }
                main = new double[][]{middle, upper, lower};
                break;
            }
            case "trade-ma":
                main = new double[][]{ChatUtils.sma(values, 20), ChatUtils.sma(values, 60),
                        ChatUtils.sma(values, 120)};
                break;
            default:
                main = new double[0][];
                break;
        }
        mainSeries = main;
        double[][] sub;
        switch (subIndicator) {
            case "KDJ": {
                // 9-period stochastic with 1/3 smoothing for K and D.
                List<Candle> list = candles;
                int size = list.size();
                double[] kLine = ChatUtils.createNaNArray(size);
                double[] dLine = ChatUtils.createNaNArray(size);
                double[] jLine = ChatUtils.createNaNArray(size);
                // K and D carry over between candles, starting at 50. The first 8 entries stay NaN
                // because a full 9-candle window (i-8..i) is needed.
                double k = 50.0;
                double d = 50.0;
                for (int i = 8; i < size; i++) {
                    double low = list.get(i).low;
                    double high = list.get(i).high;
                    for (int j = i - 8; j < i; j++) {
                        low = Math.min(low, list.get(j).low);
                        high = Math.max(high, list.get(j).high);
                    }
                    // The raw value is the close's position within the window's low-high range,
                    // and a flat range uses 50. Example: low 10, high 20, close 20 gives 100, so K
                    // = (2*50 + 100)/3 ≈ 66.67 and D = (2*50 + 66.67)/3 ≈ 55.56.
                    k = (k * 2.0 + (high == low
                            ? 50.0
                            : (list.get(i).close - low) * 100.0 / (high - low))) / 3.0;
                    kLine[i] = k;
                    d = (d * 2.0 + k) / 3.0;
                    dLine[i] = d;
                    // J = 3K - 2D can leave the 0..100 range. In the example above it is 200 -
                    // 111.11 ≈ 88.89.
                    jLine[i] = kLine[i] * 3.0 - d * 2.0;
                }
                sub = new double[][]{kLine, dLine, jLine};
                break;
            }
            case "RSI":
                sub = new double[][]{ChatUtils.rsi(values, 6), ChatUtils.rsi(values, 12),
                        ChatUtils.rsi(values, 24)};
                break;
            case "MACD":
                // onDraw draws the third returned line as histogram bars and any others as lines.
                sub = ChatUtils.macd(values);
                break;
            default:
                sub = new double[0][];
                break;
        }
        subSeries = sub;
    }

    public final float visibleCount() {
        // Less than the span when the data is short, so a short history stretches to fill the plot
        // width.
        return Math.min(visibleSpan, candles.size());
    }

    public final float indexToX(int index) {
        // The +0.5 centres each candle in its slot. Example: startOffset 10.5, stepX 6 and
        // plotLeft 6 place index 12 at (12 - 10.5 + 0.5)*6 + 6 = 18.
        return (index - startOffset + 0.5f) * stepX + plotLeft;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        density = getResources().getDisplayMetrics().density;
        canvas.save();
        // All later coordinates are in density-independent units because the canvas is scaled
        // here. Each return path restores this save.
        canvas.scale(density, density);

        float width = getWidth() / density;
        float height = getHeight() / density;
        if (candles.isEmpty()) {
            drawText(canvas, loadingText, width / 2f, height / 2f, 13,
                    NEUTRAL_COLOR, Paint.Align.CENTER);
            canvas.restore();
            return;
        }

        float topMargin = 23f;
        plotLeft = 6f;
        plotRight = width - 65f;
        // The window can start and end mid-candle. Example: 200 candles, offset 10.5 and span 52
        // give last 189.5 and first 137.5, so indices 137..189 are drawn and the partial candles
        // are clipped.
        float last = candles.size() - scrollOffset;
        float first = last - visibleCount();
        startOffset = first;
        lastIndex = Math.min(candles.size(), (int) Math.ceil(last));
        firstIndex = Math.max(0, (int) Math.floor(first));
        stepX = (plotRight - plotLeft) / visibleCount();
        boolean selectedVisible =
                selectedIndex >= firstIndex && selectedIndex < lastIndex;
        // The legend, close line and badge follow the selection when it is on screen, and
        // otherwise the newest visible candle.
        int plotIndex = selectedVisible ? selectedIndex : lastIndex - 1;

        boolean tradeLayout = "trade-ma".equals(mainIndicator);
        // Space is reserved below the candle pane for date labels (26), volume (32 in the trade
        // layout, otherwise 67) and the lower pane (81). The pane is at least 78 tall. Example:
        // height 400 with volume and a lower pane gives 226.
        float candleBottom = Math.max(78f, height - 26f
                - (showVolume ? tradeLayout ? 32 : 67 : 0)
                - (subSeries.length > 0 ? 81 : 0));

        int minIndex = firstIndex;
        int maxIndex = firstIndex;
        double minPrice = Double.POSITIVE_INFINITY;
        double maxPrice = Double.NEGATIVE_INFINITY;
        for (int i = firstIndex; i < lastIndex; i++) {
            Candle candle = candles.get(i);
            // Strict comparisons keep the first candle holding the extreme, and its index
            // positions the high and low price tags.
            if (candle.high > maxPrice) {
                maxPrice = candle.high;
                maxIndex = i;
            }
            if (candle.low < minPrice) {
                minPrice = candle.low;
                minIndex = i;
            }
        }
        double rangeMin = minPrice;
        double rangeMax = maxPrice;
        // Finite overlay values widen the range so indicator lines stay inside the pane.
        for (double[] line : mainSeries) {
            for (int i = firstIndex; i < lastIndex; i++) {
                if (Double.isFinite(line[i])) {
                    rangeMin = Math.min(rangeMin, line[i]);
                    rangeMax = Math.max(rangeMax, line[i]);
                }
            }
        }
        double priceSpan = rangeMax - rangeMin;
        // Twelve percent of the span is added on each side. A flat range gets a tiny padding from
        // the price level instead, so max never equals min for positive prices. Example: 100..110
        // gives padding 1.2.
        double padding = Math.max(priceSpan * .12, rangeMax * .00008);
        double visibleMin = rangeMin - padding;
        double visibleMax = rangeMax + padding;
        String mainTitle = tradeLayout ? "MA" : mainIndicator;
        String[] mainLabels;
        switch (mainIndicator) {
            case "MA":
                mainLabels = MA_PERIODS;
                break;
            case "EMA":
            // trade-ma shares the 20/60/120 period labels.
            case "trade-ma":
                mainLabels = EMA_PERIODS;
                break;
            case "BOLL":
                mainLabels = BOLL_LABELS;
                break;
            default:
                mainLabels = NO_LABELS;
                break;
        }
        drawLegend(canvas, mainTitle, mainLabels, mainSeries, plotIndex, 13f);

        for (int i = 0; i <= 4; i++) {
            // Five evenly spaced grid lines, with the top one labelled visibleMax and the bottom
            // one visibleMin.
            float y = (candleBottom - topMargin) * i / 4f + topMargin;
            drawSegment(canvas, plotLeft, y, plotRight, y, GRID_COLOR);
            double price = visibleMax
                    - (visibleMax - visibleMin) * i / 4.0;
            drawText(canvas, formatValue(price), plotRight + 4f, y + 4f,
                    10, NEUTRAL_COLOR, Paint.Align.LEFT);
        }
        for (int i = 0; i <= 2; i++) {
            // Date labels go at the first, middle and last visible index using integer division.
            // Example: firstIndex 137 and lastIndex 190 give 137, 163 and 189.
            int dateIndex = firstIndex + (lastIndex - firstIndex - 1) * i / 2;
            float x = indexToX(dateIndex);
            drawSegment(canvas, x, topMargin, x, candleBottom, GRID_COLOR);
            drawText(canvas, dateLabels[dateIndex],
                    Math.max(plotLeft + 29f, Math.min(plotRight - 28f, x)),
                    candleBottom + 15f, 9, NEUTRAL_COLOR, Paint.Align.CENTER);
        }

        canvas.save();
        // The clip hides partially visible candles and overlay lines outside the price pane.
        canvas.clipRect(plotLeft, topMargin, plotRight, candleBottom);
        if (lineMode) {
            drawSeries(canvas, closes, visibleMin, visibleMax,
                    topMargin, candleBottom, UP_COLOR);
        } else {
            for (int i = firstIndex; i < lastIndex; i++) {
                Candle candle = candles.get(i);
                int color = candle.close >= candle.open ? UP_COLOR : DOWN_COLOR;
                float x = indexToX(i);
                float openY = valueToY(candle.open, visibleMin, visibleMax,
                        topMargin, candleBottom);
                float closeY = valueToY(candle.close, visibleMin, visibleMax,
                        topMargin, candleBottom);
                drawSegment(canvas, x,
                        valueToY(candle.high, visibleMin, visibleMax,
                                topMargin, candleBottom), x,
                        valueToY(candle.low, visibleMin, visibleMax,
                                topMargin, candleBottom), color);
                // The body is 31% of the slot on each side, with a 0.6 minimum. The bottom is
                // forced at least 1 below the top so equal open and close still show a bar.
                float bodyHalf = Math.max(0.6f, stepX * 0.31f);
                float top = Math.min(openY, closeY);
                float bottom = Math.max(top + 1f, Math.max(openY, closeY));
                paint.setColor(color);
                canvas.drawRect(x - bodyHalf, top, x + bodyHalf, bottom, paint);
            }
        }
        int[] lineColors = tradeLayout ? TRADE_COLORS : MA_COLORS;
        for (int i = 0; i < mainSeries.length; i++) {
            drawSeries(canvas, mainSeries[i], visibleMin, visibleMax,
                    topMargin, candleBottom, lineColors[i]);
        }
        // Price tags are skipped in line mode and when the high and the low fall on the same
        // candle.
        if (!lineMode && maxIndex != minIndex) {
            // The high tag is kept at least 33 from the top, and the low tag no lower than 2 above
            // the pane bottom.
            drawPriceTag(canvas, maxIndex, maxPrice, Math.max(33f,
                    valueToY(maxPrice, visibleMin, visibleMax, topMargin, candleBottom)
                            - 5f));
            drawPriceTag(canvas, minIndex, minPrice, Math.min(candleBottom - 2f,
                    valueToY(minPrice, visibleMin, visibleMax, topMargin, candleBottom)
                            + 12f));
        }
        float currentY = valueToY(candles.get(plotIndex).close, visibleMin, visibleMax,
                topMargin, candleBottom);
        // Dashed horizontal line at the close of the selected (or latest) candle.
        for (float x = plotLeft; x < plotRight; x += 5f) {
            drawSegment(canvas, x, currentY, Math.min(plotRight, x + 3f),
                    currentY, selectedVisible ? SELECT_COLOR : UP_COLOR);
        }
        if (selectedVisible) {
            drawSegment(canvas, indexToX(selectedIndex), topMargin,
                    indexToX(selectedIndex), candleBottom, SELECT_COLOR);
        }
        // The clip is lifted before the close badge is drawn, because the badge sits in the right
        // margin outside the plot.
        canvas.restore();

        String closeText = formatValue(candles.get(plotIndex).close);
        paint.setColor(selectedVisible ? SELECT_COLOR : UP_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(plotRight + 2f, currentY - 8f,
                getWidth() / density - 2f, currentY + 8f,
                4f, 4f, paint);
        drawText(canvas, closeText, plotRight + 5f, currentY + 4f,
                9, Color.WHITE, Paint.Align.LEFT);

        float volumeTop = candleBottom + 24f;
        // In the trade layout the volume pane extends to the view bottom; otherwise it has a fixed
        // height of 58.
        float volumeBottom = tradeLayout ? height - 5f : candleBottom + 82f;
        if (showVolume) {
            int maxVolume = 0;
            for (int i = firstIndex; i < lastIndex; i++) {
                maxVolume = Math.max(maxVolume, candles.get(i).volume);
            }
            drawSegment(canvas, plotLeft, volumeBottom, plotRight, volumeBottom, GRID_COLOR);
            canvas.save();
            canvas.clipRect(plotLeft, volumeTop, plotRight, volumeBottom);
            // Bars are skipped when every visible volume is zero or negative, which also avoids
            // dividing by zero. Negative volumes are treated as unknown.
            if (maxVolume > 0) {
                for (int i = firstIndex; i < lastIndex; i++) {
                    Candle candle = candles.get(i);
                    if (candle.volume < 0) {
                        continue;
                    }
                    float bodyHalf = Math.max(.5f, stepX * 0.31f);
                    int color = candle.close >= candle.open
                            ? VOLUME_UP_COLOR : VOLUME_DOWN_COLOR;
                    paint.setColor(color);
                    // Bar height scales against the pane height minus 16, leaving room for the
                    // text line. Example: a 58-tall pane with a volume half of the maximum gives a
                    // 21-tall bar.
                    canvas.drawRect(indexToX(i) - bodyHalf, volumeBottom
                            - (volumeBottom - volumeTop - 16f) * candle.volume
                            / maxVolume, indexToX(i) + bodyHalf, volumeBottom, paint);
                }
            }
            canvas.restore();
            int volume = candles.get(plotIndex).volume;
            // A negative volume is shown as a dash.
            drawText(canvas, "报价次数  " + (volume >= 0
                    ? COUNT_FORMAT.get().format(volume) : "—"),
                    plotLeft, volumeTop + 11f, 10, TEXT_COLOR,
                    Paint.Align.LEFT);
            if (maxVolume > 0) {
                drawText(canvas, COUNT_FORMAT.get().format(maxVolume),
                        plotRight + 4f, volumeTop + 24f, 9,
                        NEUTRAL_COLOR, Paint.Align.LEFT);
            }
        }

        if (subSeries.length > 0) {
            // The lower pane starts below the volume pane when volume is shown, otherwise 24 below
            // the price pane.
            float subTop = candleBottom + (showVolume ? 92 : 24);
            float subBottom = height - 7f;
            // Both bounds start at 0, so zero is always in range and the zero line stays inside
            // the pane.
            double max = 0;
            double min = 0;
            for (double[] line : subSeries) {
                for (int i = firstIndex; i < lastIndex; i++) {
                    if (!Double.isFinite(line[i])) {
                        continue;
                    }
                    max = Math.max(max, line[i]);
                    min = Math.min(min, line[i]);
                }
            }
            // KDJ and MACD get their own labels; every other lower indicator uses the RSI period
            // labels.
            String[] subLabels = !subIndicator.equals("KDJ")
                    ? !subIndicator.equals("MACD") ? RSI_PERIODS : MACD_LABELS
                    : KDJ_LABELS;
            drawLegend(canvas, subIndicator, subLabels, subSeries, plotIndex,
                    subTop + 10f);
            // Moves the plot area below the legend line.
            subTop += 18f;
            if ("RSI".equals(subIndicator)) {
                // The RSI scale is fixed at 100 on top, and its bottom stays at 0 for non-negative
                // values.
                max = 100;
            }
            // When every visible value is 0 (or none is finite), the range falls back to -1..1 to
            // keep valueToY's divisor non-zero.
            if (max <= min) {
                min = -1;
                max = 1;
            }
            float zeroY = valueToY(0, min, max, subTop, subBottom);
            drawSegment(canvas, plotLeft, zeroY, plotRight, zeroY, GRID_COLOR);
            canvas.save();
            canvas.clipRect(plotLeft, subTop, plotRight, subBottom);
            for (int lineIndex = 0; lineIndex < subSeries.length; lineIndex++) {
                double[] line = subSeries[lineIndex];
                // The third MACD line is drawn as bars from the zero line. Line colours come from
                // MA_COLORS by position, so at most three lines are supported.
                if (lineIndex == 2 && "MACD".equals(subIndicator)) {
                    // MACD histogram bars drawn from the zero line.
                    for (int i = firstIndex; i < lastIndex; i++) {
                        if (!Double.isFinite(line[i])) {
                            continue;
                        }
                        float y = valueToY(line[i], min, max, subTop, subBottom);
                        float bodyHalf = Math.max(.5f, stepX * 0.3f);
                        paint.setColor(line[i] >= 0 ? UP_COLOR : DOWN_COLOR);
                        canvas.drawRect(indexToX(i) - bodyHalf, Math.min(y, zeroY),
                                indexToX(i) + bodyHalf, Math.max(y, zeroY), paint);
                    }
                } else {
                    drawSeries(canvas, line, min, max, subTop, subBottom, MA_COLORS[lineIndex]);
                }
            }
            canvas.restore();
            drawText(canvas, formatValue(max), plotRight + 4f,
                    subTop + 4f, 9, NEUTRAL_COLOR, Paint.Align.LEFT);
            drawText(canvas, formatValue(min), plotRight + 4f,
                    subBottom, 9, NEUTRAL_COLOR, Paint.Align.LEFT);
        }
        // Matches the density-scaling save made at the start of the draw.
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With no data, touches get the default View handling and no gestures run.
        if (candles.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        }
        // When a second finger first lands, the fling is stopped and the parent is asked not to
        // steal the stream. A cancel copy is then sent to the gesture detector so its in-progress
        // tap or scroll is dropped. The copy is obtained and recycled here.
        if (event.getPointerCount() > 1 && !multiTouch) {
            multiTouch = true;
            scroller.forceFinished(true);
            getParent().requestDisallowInterceptTouchEvent(true);
            // Cancel the single-finger gesture once a second pointer goes down.
            MotionEvent singleTouchCancel = MotionEvent.obtain(event);
            singleTouchCancel.setAction(MotionEvent.ACTION_CANCEL);
            gestureDetector.onTouchEvent(singleTouchCancel);
            singleTouchCancel.recycle();
        }
        // The scale detector sees every event, while the gesture detector only sees events from a
        // single-finger stream.
        scaleDetector.onTouchEvent(event);
        if (!multiTouch) {
            gestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public final boolean performClick() {
        // Calls super so the click and its accessibility event are still dispatched.
        super.performClick();
        return true;
    }

}

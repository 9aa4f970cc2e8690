/*
 * Draws a demo candlestick chart with volume bars and three moving averages. The constructor
 * builds all 180 bars of prices, and every label string for them, once from the base price and
 * seed. startIndex and visibleCount choose the window that onDraw paints. minPrice and maxPrice,
 * refreshed by updatePriceRange, map prices to y, and selectedIndex drives the crosshair and
 * tooltip. onTouchEvent passes events to the gesture and scale detectors, then handles drag
 * scrolling and cursor moves itself. After startIndex or visibleCount changes, updatePriceRange
 * must run before the next draw or the y scale is stale.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import gesture.ChartGestureListener;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DemoKlineChartView extends View {
    /**
     * Every array is this long, and startIndex + visibleCount must stay at or below it; the
     * starting 120 + 60 fills it exactly.
     */
    private static final int BAR_COUNT = 180;
    /**
     * MA_PERIODS and MA_COLORS match the three rows of maValues, maLabels and maPaths by index, so
     * changing the count means resizing all of them.
     */
    public static final int[] MA_PERIODS = {20, 60, 120};
    public static final int[] MA_COLORS = {0xFF078742, 0xFFE97700, 0xFF8B23EC};
    /**
     * One Paint serves every draw call, so each step sets the color, style, stroke width, text
     * size and alignment it needs instead of relying on earlier state.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final double[] openPrices = new double[BAR_COUNT];
    public final double[] closePrices = new double[BAR_COUNT];
    public final double[] highPrices = new double[BAR_COUNT];
    public final double[] lowPrices = new double[BAR_COUNT];
    public final double[][] maValues = new double[3][BAR_COUNT];
    public final float[] volumeRatios = new float[BAR_COUNT];
    public final String[] tooltipTexts = new String[BAR_COUNT];
    /**
     * Eight axis labels, spaced evenly from maxPrice at index 0 down to minPrice at index 7.
     */
    public final String[] priceLabels = new String[8];
    public final String[] closeLabels = new String[BAR_COUNT];
    public final String[] timeLabels = new String[BAR_COUNT];
    public final String[] volumeLabels = new String[BAR_COUNT];
    public final String[][] maLabels = new String[3][BAR_COUNT];
    public final Path closePath = new Path();
    public final Path[] maPaths = {new Path(), new Path(), new Path()};
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public final float density;
    public final int touchSlop;
    public final double basePrice;
    public final String pricePattern;
    public final DashPathEffect dashEffect;
    /**
     * Set through setPeriod; "分时" replaces candles with a close-price line, and "日线" and "周线"
     * switch the time axis to dates.
     */
    public String periodLabel = "15分";
    public boolean showMa = true;
    public int visibleCount = 60;
    /**
     * Pinch zoom as a fractional bar count; visibleCount is its rounded value.
     */
    public float zoom = 60f;
    public int startIndex = 120;
    /**
     * -1 means no crosshair; otherwise it is an absolute bar index inside the visible window.
     */
    public int selectedIndex = -1;
    public float downX;
    public float downY;
    public float lastX;
    /**
     * Fractional bars of drag not yet applied, carried between move events so small movements add
     * up.
     */
    public float dragRemainder;
    public boolean horizontalDragging;
    public boolean crosshairMode;
    public boolean multiTouch;
    public double minPrice;
    public double maxPrice;
    /**
     * Multiplier that turns volumeRatios into the K figures in volumeLabels, so a ratio of 0.5
     * reads 30.00K.
     */
    public float volumeScale = 60f;

    public DemoKlineChartView(Context context, double basePrice, int seed, int fractionDigits) {
        super(context);
        this.basePrice = basePrice;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        // Builds a format such as %,.2f for two digits: grouped thousands and a fixed number of
        // decimals, which formatPrice applies with Locale.US.
        pricePattern = "%,." + fractionDigits + "f";
        setContentDescription("演示行情 K 线和成交量；横向拖动、双指缩放，长按查看模拟价格");
        // Dashes 3dp long with 2dp gaps, scaled by density so they look the same on any screen.
        dashEffect = new DashPathEffect(new float[]{3f * density, 2f * density}, 0f);
        double[] maSums = new double[3];
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bar i opens at the synthetic price of index i and closes at index i + 1, so each
            // close equals the next bar's open.
            openPrices[i] = syntheticPrice(i, seed);
            closePrices[i] = syntheticPrice(i + 1, seed);
            double top = Math.max(openPrices[i], closePrices[i]);
            // Wicks reach a small, varying fraction of basePrice past the body, so the high and
            // low always enclose both open and close.
            highPrices[i] = top + basePrice * (0.0002d + Math.abs(Math.sin(i * 1.2d + seed)) * 0.00045d);
            lowPrices[i] = Math.min(openPrices[i], closePrices[i]) - basePrice * (0.00016d + Math.abs(Math.cos(i * 1.7d + seed)) * 0.00038d);
            // Ratios range from 0.18 to 0.60, and every 13th bar gets 0.35 more (up to 0.95);
            // onDraw uses the ratio as a fraction of the volume pane height.
            volumeRatios[i] = (float) (0.18d + Math.abs(Math.sin(i * 2.3d + seed)) * 0.42d + (i % 13 == 0 ? 0.35d : 0d));
            // Running sums give the moving averages; early bars average over the bars seen so far.
            for (int j = 0; j < MA_PERIODS.length; j++) {
                int period = MA_PERIODS[j];
                maSums[j] += closePrices[i];
                // With period 20, at i = 20 close[0] leaves the sum so it holds closes 1..20; at i
                // = 5 nothing is removed and the divisor is 6.
                if (i >= period) maSums[j] -= closePrices[i - period];
                maValues[j][i] = maSums[j] / Math.min(i + 1, period);
                maLabels[j][i] = "MA" + period + ":" + formatPrice(maValues[j][i]);
            }
            closeLabels[i] = formatPrice(closePrices[i]);
            volumeLabels[i] = String.format(Locale.US, "成交量  %.2fK", volumeRatios[i] * volumeScale);
            tooltipTexts[i] = "模拟  开 " + formatPrice(openPrices[i]) + "  收 " + formatPrice(closePrices[i]);
        }
        // Time labels and the price range for the first window must exist before the first draw
        // reads them.
        setPeriod(periodLabel);
        updatePriceRange();
        gestureDetector = new GestureDetector(context, new ChartGestureListener(3, this));
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1));
    }

    /**
     * Always switches back to FILL, which the STROKE path drawing in onDraw leaves set.
     */
    public final void setFillColor(int color) {
        Paint paint = this.paint;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Rebuilds only the time-axis labels for the chosen period and leaves prices untouched; an
     * unknown label falls back to 15-minute steps.
     */
    public final void setPeriod(String period) {
        periodLabel = period;
        int minutes = switch (period) {
            case "1分", "分时" -> 1;
            case "5分" -> 5;
            case "30分" -> 30;
            case "1小时" -> 60;
            case "4小时" -> 240;
            default -> 15;
        };
        for (int i = 0; i < BAR_COUNT; i++) {
            int age = BAR_COUNT - 1 - i;
            // Daily and weekly labels count back from a fixed anchor date by age times 1 or 7
            // days, so the newest bar always shows the anchor.
            if (periodLabel.equals("日线") || periodLabel.equals("周线")) {
                LocalDate anchorDate = LocalDate.of(2026, 11, 6);
                int stepDays = periodLabel.equals("周线") ? 7 : 1;
                LocalDate date = anchorDate.minusDays((long) age * stepDays);
                timeLabels[i] = date.format(DateTimeFormatter.ofPattern("MM-dd"));
            } else {
                // The newest bar (age 0) is 16:30, and each older bar steps back one period,
                // wrapping through midnight: with "1小时", age 17 gives 990 - 1020 = -30, which
                // floorMod turns into 1410, shown as 23:30.
                int totalMinutes = Math.floorMod(16 * 60 + 30 - age * minutes, 24 * 60);
                timeLabels[i] = String.format(Locale.ROOT, "%02d:%02d", totalMinutes / 60, totalMinutes % 60);
            }
        }
        invalidate();
    }

    // Deterministic demo price for a bar index, scaled by the base price.
    public final double syntheticPrice(int index, int seed) {
        // t is 0 at index 120 and 1 at index 180; earlier bars rise slowly toward the -0.013
        // level, and later bars climb linearly with a narrow bump centred at t = 0.87.
        double t = (index - 120) / 60d;
        double trend;
        if (t < 0) {
            trend = -0.013d - Math.min(1d, -t) * 0.0015d;
        } else {
            trend = -0.013d + 0.013d * t + 0.0032d * Math.exp(-Math.pow((t - 0.87d) / 0.105d, 2d));
        }
        // The wave and noise depend only on index and seed, so the same seed always yields the
        // same series.
        double wave = 0.00155d * (Math.sin(index * 0.23d + seed) - Math.sin(seed + 41.4d));
        double noise = 0.00062d * (Math.sin(index * 1.7d) - Math.sin(306d));
        // Every term is a fraction of the price, and multiplying by basePrice sets the scale.
        return (trend + 1d - 0.0032d * Math.exp(-Math.pow(1.2380952380952381d, 2d)) + (noise + wave)) * basePrice;
    }

    public final String formatPrice(double price) {
        return String.format(Locale.US, pricePattern, price);
    }

    /**
     * Scans lows, highs and all three averages in the visible window, then pads each side by 7% of
     * the span, at least 0.01% of basePrice so a flat window still has height; a 100..110 range
     * becomes 99.3..110.7.
     */
    public final void updatePriceRange() {
        minPrice = Double.POSITIVE_INFINITY;
        maxPrice = Double.NEGATIVE_INFINITY;
        // Needs startIndex + visibleCount at or below BAR_COUNT, or the arrays are read out of
        // bounds.
        for (int i = startIndex; i < startIndex + visibleCount; i++) {
            minPrice = Math.min(minPrice, lowPrices[i]);
            maxPrice = Math.max(maxPrice, highPrices[i]);
            for (double[] values : maValues) {
                minPrice = Math.min(minPrice, values[i]);
                maxPrice = Math.max(maxPrice, values[i]);
            }
        }
        double padding = Math.max((maxPrice - minPrice) * 0.07d, basePrice * 0.0001d);
        minPrice -= padding;
        maxPrice += padding;
        for (int i = 0; i < priceLabels.length; i++) {
            double value = maxPrice - (maxPrice - minPrice) * i / (priceLabels.length - 1);
            priceLabels[i] = formatPrice(value);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Below 80 by 100 dp nothing is drawn, which keeps the pane sizes and the bar width
        // positive.
        if (getWidth() < 80 * density || getHeight() < 100 * density) return;
        float left = 8 * density;
        float right = getChartWidth();
        float top = 28 * density;
        // The price pane runs from 28dp to 72% of the height; the volume pane starts 18dp lower
        // and ends 22dp above the bottom, leaving room for time labels.
        float bottom = getHeight() * 0.72f;
        float volumeTop = bottom + 18 * density;
        float volumeBottom = getHeight() - 22 * density;
        float width = (right - left) / visibleCount;
        // Header values follow the crosshair bar, or the newest visible bar when nothing is
        // selected.
        int labelIndex = selectedIndex >= 0 ? selectedIndex : startIndex + visibleCount - 1;

        paint.setTextAlign(Paint.Align.LEFT);
        if (showMa) {
            setFillColor(0xFF45586B);
            paint.setTextSize(9 * density);
            canvas.drawText("MA", left + 4 * density, 17 * density, paint);
            for (int i = 0; i < MA_COLORS.length; i++) {
                setFillColor(MA_COLORS[i]);
                canvas.drawText(maLabels[i][labelIndex], left + 25 * density + (right - left - 15 * density) * i / 3f, 17 * density, paint);
            }
        }

        for (int i = 0; i < priceLabels.length; i++) {
            float y = top + (bottom - top) * i / (priceLabels.length - 1f);
            setFillColor(0xFFE8EEF5);
            paint.setStrokeWidth(0.6f * density);
            canvas.drawLine(left, y, right, y, paint);
            setFillColor(0xFF42566E);
            paint.setTextSize(8.5f * density);
            canvas.drawText(priceLabels[i], right + 4 * density, y + 3 * density, paint);
        }
        setFillColor(0xFFDCE5EE);
        paint.setStrokeWidth(0.7f * density);
        canvas.drawLine(right, top, right, volumeBottom, paint);
        canvas.drawLine(left, volumeBottom, right, volumeBottom, paint);
        for (int i = 0; i < 5; i++) {
            // Grid lines fall at 9%, 29%, 49%, 69% and 89% of the width; with 60 bars visible the
            // first one labels bar startIndex + 5.
            float fraction = (i + 0.45f) / 5f;
            float x = left + (right - left) * fraction;
            setFillColor(0xFFEDF2F7);
            canvas.drawLine(x, top, x, volumeBottom, paint);
            setFillColor(0xFF42566E);
            paint.setTextSize(8.5f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(timeLabels[startIndex + Math.min(visibleCount - 1, (int) (visibleCount * fraction))], x, volumeBottom + 13 * density, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);

        // Paths are rewound each frame and rebuilt from the visible bars only.
        for (Path path : maPaths) path.rewind();
        closePath.rewind();
        for (int i = 0; i < visibleCount; i++) {
            int dataIndex = startIndex + i;
            float cx = left + (i + 0.5f) * width;
            float openY = priceToY(openPrices[dataIndex], top, bottom);
            float closeY = priceToY(closePrices[dataIndex], top, bottom);
            // A bar whose close equals its open counts as rising.
            boolean rising = closePrices[dataIndex] >= openPrices[dataIndex];
            setFillColor(rising ? 0xFF0A8B52 : 0xFFEF353D);
            paint.setStrokeWidth(Math.max(1f, 0.65f * density));
            if (!periodLabel.equals("分时")) {
                canvas.drawLine(cx, priceToY(highPrices[dataIndex], top, bottom), cx, priceToY(lowPrices[dataIndex], top, bottom), paint);
                float bodyHalf = 0.31f * width;
                // The body's bottom is at least density below its top, so a bar with equal open
                // and close still shows a 1dp body.
                canvas.drawRect(cx - bodyHalf, Math.min(openY, closeY), cx + bodyHalf, Math.max(Math.min(openY, closeY) + density, Math.max(openY, closeY)), paint);
            }
            // The reduced alpha applies only to this volume bar; the next setFillColor sets a
            // fully opaque color again.
            paint.setAlpha(205);
            float volumeHalf = 0.34f * width;
            // A ratio of 1 would reach volumeTop, and 0.5 fills half the volume pane.
            canvas.drawRect(cx - volumeHalf, volumeBottom - (volumeBottom - volumeTop) * volumeRatios[dataIndex], cx + volumeHalf, volumeBottom, paint);
            if (i == 0) closePath.moveTo(cx, closeY); else closePath.lineTo(cx, closeY);
            if (showMa) {
                for (int j = 0; j < maPaths.length; j++) {
                    float y = priceToY(maValues[j][dataIndex], top, bottom);
                    if (i == 0) maPaths[j].moveTo(cx, y); else maPaths[j].lineTo(cx, y);
                }
            }
        }
        // Paths are stroked, not filled; the later setFillColor call restores FILL for the text
        // and shapes after them.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        if (periodLabel.equals("分时")) {
            paint.setColor(0xFF087859);
            canvas.drawPath(closePath, paint);
        }
        if (showMa) {
            for (int i = 0; i < maPaths.length; i++) {
                paint.setColor(MA_COLORS[i]);
                canvas.drawPath(maPaths[i], paint);
            }
        }

        setFillColor(0xFF33485C);
        paint.setTextSize(9 * density);
        canvas.drawText(volumeLabels[labelIndex], left + 4 * density, bottom + 13 * density, paint);
        // These fixed ticks match volumeScale 60: ratio 1 reaches volumeTop (60K) and ratio 2/3
        // sits one third down (40K).
        canvas.drawText("60K", right + 4 * density, volumeTop + 3 * density, paint);
        canvas.drawText("40K", right + 4 * density, volumeTop + (volumeBottom - volumeTop) / 3f + 3 * density, paint);
        canvas.drawText("20K", right + 4 * density, volumeTop + 2f * (volumeBottom - volumeTop) / 3f + 3 * density, paint);

        float priceY = priceToY(closePrices[labelIndex], top, bottom);
        setFillColor(0xFF159652);
        paint.setStrokeWidth(0.65f * density);
        // The dash effect is cleared right after the line so the price tag and later shapes draw
        // solid.
        paint.setPathEffect(dashEffect);
        canvas.drawLine(left, priceY, right, priceY, paint);
        paint.setPathEffect(null);
        canvas.drawRoundRect(right + 2 * density, priceY - 7 * density, getWidth() - 3 * density, priceY + 7 * density, 5 * density, 5 * density, paint);
        setFillColor(0xFFFFFFFF);
        paint.setTextSize(8.5f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(closeLabels[labelIndex], (right + getWidth()) / 2f, priceY + 3 * density, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        if (selectedIndex >= 0) {
            // Reverses the slot layout used for candles, putting the crosshair in the middle of
            // the selected bar's slot.
            float x = left + (selectedIndex - startIndex + 0.5f) * width;
            setFillColor(0xFF759182);
            paint.setStrokeWidth(density);
            canvas.drawLine(x, top, x, volumeBottom, paint);
            setFillColor(0xFFEDF5F2);
            canvas.drawRoundRect(left, top + 4 * density, right, top + 26 * density, 4 * density, 4 * density, paint);
            setFillColor(0xFF164D39);
            paint.setTextSize(9 * density);
            canvas.drawText(tooltipTexts[selectedIndex], left + 6 * density, top + 18 * density, paint);
        }
    }

    /**
     * maxPrice maps to top and minPrice to bottom; with range 100..110, top 0 and bottom 200, a
     * price of 105 gives y = 100.
     */
    public final float priceToY(double price, float top, float bottom) {
        return top + (bottom - top) * (float) ((maxPrice - price) / (maxPrice - minPrice));
    }

    public final float getChartWidth() {
        // Keeps a 47dp column on the right for price labels and the price tag, never narrowing the
        // chart below 4dp.
        return Math.max(4f * density, getWidth() - 47f * density);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // State is reset before the detectors see the down event, so nothing from the previous
        // gesture carries over.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            downY = event.getY();
            dragRemainder = 0;
            multiTouch = false;
            crosshairMode = false;
            horizontalDragging = false;
            selectedIndex = -1;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
            // Once a second finger lands, the parent may not take the gesture, and the multiTouch
            // flag turns off drag and cursor handling until the next down.
            requestParentDisallowIntercept(true);
        }
        if (action == MotionEvent.ACTION_MOVE && !multiTouch) {
            if (crosshairMode) {
                moveCursorTo(event.getX());
            } else {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // With touchSlop 16 px, a move of dx 20 and dy 10 starts a drag (20 > 16 and 20 >
                // 12); dx 20 with dy 18 does not, since it would need more than 21.6.
                if (!horizontalDragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    horizontalDragging = true;
                    requestParentDisallowIntercept(true);
                }
                if (horizontalDragging) {
                    // Accumulate fractional bar shifts so slow drags still scroll.
                    dragRemainder += (event.getX() - lastX) / Math.max(1f, (getChartWidth() - 3 * density) / visibleCount);
                    // The divisor is the per-bar width, at least 1 px; at 10 px per bar, three 4
                    // px moves give 0.4, 0.8 and 1.2, so one bar shifts and 0.2 carries over.
                    int shift = (int) dragRemainder;
                    if (shift != 0) {
                        // Dragging right gives a positive shift, which lowers startIndex to show
                        // older bars; the clamp keeps the window within 0..BAR_COUNT -
                        // visibleCount.
                        int next = Math.max(0, Math.min(BAR_COUNT - visibleCount, startIndex - shift));
                        dragRemainder -= shift;
                        // At either end the remainder is dropped, so reversing direction responds
                        // at once instead of first undoing the stored motion.
                        if (next == startIndex) dragRemainder = 0;
                        startIndex = next;
                        selectedIndex = -1;
                        updatePriceRange();
                        postInvalidateOnAnimation();
                    }
                    lastX = event.getX();
                }
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only a plain tap counts as a click: no drag, no crosshair and no second finger.
            boolean clicked = action == MotionEvent.ACTION_UP && !horizontalDragging && !crosshairMode && !multiTouch;
            selectedIndex = -1;
            crosshairMode = false;
            requestParentDisallowIntercept(false);
            postInvalidateOnAnimation();
            // Calls the View implementation so click listeners and accessibility click events fire
            // for a tap.
            if (clicked) super.performClick();
        }
        return true;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Setting multiTouch blocks drag handling for any events still delivered, and the parent
        // is freed from the earlier disallow request.
        multiTouch = true;
        selectedIndex = -1;
        crosshairMode = false;
        requestParentDisallowIntercept(false);
        super.onDetachedFromWindow();
    }

    public final void moveCursorTo(float x) {
        float inset = 8 * density;
        // x is measured from the 8dp inset across the chart width and mapped to a bar, then
        // clamped to the visible range, so touches past either edge select the first or last
        // visible bar.
        selectedIndex = Math.max(startIndex, Math.min(startIndex + visibleCount - 1,
                startIndex + (int) ((x - inset) / Math.max(1f, getChartWidth() - inset) * visibleCount)));
        postInvalidateOnAnimation();
    }

    public final void requestParentDisallowIntercept(boolean disallow) {
        // The view may have no parent, for example after detaching, so the request is skipped
        // then.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallow);
    }
}

/*
 * Draws one of three fixed-layout charts in a design space 390 units wide, which onDraw scales to
 * the view's size. Type 1 draws a ring chart with a legend, from pieValues in cents when they are
 * set and from built-in sample figures otherwise. Type 2 draws a line chart from lineValues and
 * labels, or a synthetic curve when lineValues is null. Any other type draws three translucent
 * background waves. The public fields are read only in onDraw, so changes show on the next draw.
 * masked swaps amounts for bullets, and every helper resets the one shared Paint before drawing.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

public final class ChartView extends View {
    // 1: asset distribution ring, 2: profit curve, 3: decorative background waves
    public final int chartType;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. Every draw step reuses and mutates this paint, so its
     * shader, style, color and alignment must be reset where they matter.
     */
    public final Paint paint = new Paint(1);
    /**
     * Profit series in cents, because axis labels use BigDecimal scale 2. A series of two or more
     * values needs labels to be non-null, since labels.length is read.
     */
    public long[] lineValues;
    /**
     * Needs at least four amounts in cents, with index i matching legend entry i.
     */
    public long[] pieValues;
    public boolean masked;
    public String[] labels;
    /**
     * Picks the month prefix of the synthetic chart's date labels: 1 gives "10-", 2 gives "09-",
     * anything else "11-".
     */
    public int region;

    public ChartView(NativeChatActivity activity, int type) {
        super(activity);
        chartType = type;
        setContentDescription(type == 1 ? "演示资产分布" : type == 2 ? "演示收益曲线" : "");
        // Type 3 is only decoration, so it is hidden from accessibility and has no description.
        if (type == 3) setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onMeasure(int width, int height) {
        int size = MeasureSpec.getSize(width);
        float ratio = chartType == 1 ? 0.37179488f : 0.5f;
        // Height follows width so the design box keeps its shape: 145/390 ≈ 0.3718 for type 1 and
        // half the width for type 2. For example, a 780 px wide type 1 view asks for 290 px. Type
        // 3 takes the offered height, and resolveSize then fits the result to the height spec.
        int h = chartType == 3 ? MeasureSpec.getSize(height) : Math.round(size * ratio);
        setMeasuredDimension(size, resolveSize(h, height));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Each axis is scaled on its own, mapping the 390×base design box onto the view. Every
        // coordinate below is in design units, and restore() undoes the scale at the end.
        float base = chartType == 2 ? 132f : chartType == 1 ? 145f : 110f;
        canvas.scale(getWidth() / 390f, getHeight() / base);
        Paint p = paint;
        if (chartType == 1) {
            if (pieValues != null) {
                int[] pc = {0xFF94E9AB, 0xFF5BD991, 0xFFF4BF3D, 0xFFB8C5C1};
                String[] labels = {"可用余额", "持仓保证金", "委托保证金", "提现冻结"};
                int[] order = {1, 0, 2, 3};
                // A negative first value marks the amounts as unavailable
                boolean valid = pieValues[0] >= 0;
                // A total of zero, or invalid data, makes every percentage 0, so no segment is
                // drawn.
                long total = valid ? Arrays.stream(pieValues).sum() : 0;
                RectF ring = new RectF(26, 13, 142, 129);
                // The full dark ring goes down first, and the colored segments draw over it,
                // starting at -90° (12 o'clock) and running clockwise.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(17); p.setColor(0xFF39705E); canvas.drawArc(ring, 0, 360, false, p);
                float start = -90;
                int row = 0;
                // Index 1 is drawn and listed before index 0, which fixes both the order of the
                // segments and the order of the legend rows.
                for (int i : order) {
                    // A zero fourth amount is left out of the legend when the data is valid. row
                    // is not advanced, so the remaining rows stay adjacent.
                    if (i == 3 && valid && pieValues[i] == 0) continue;
                    // Example: values {5000, 15000, 0, 0} give a total of 20000. Index 1 is then
                    // 75%, a 270° sweep, and index 0 is 25%, a 90° sweep.
                    float pct = total == 0 ? 0 : pieValues[i] * 100f / total;
                    // When masked, or for a zero share, no segment is drawn and only the base ring
                    // shows.
                    if (pct > 0 && !masked) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(17); p.setColor(pc[i]); float sweep = pct * 3.6f; canvas.drawArc(ring, start, sweep, false, p); start += sweep; }
                    float y = 38 + row++ * 25;
                    fillRoundRect(canvas, 177, y - 7, 185, y + 1, pc[i], 4);
                    drawText(canvas, labels[i], 193, y, 12, 0xFFE1F7ED, false);
                    p.setTextAlign(Paint.Align.RIGHT);
                    // Right-aligned so amounts end at x=322. The cents are read at scale 2, so
                    // 123456 shows as "¥1234.56".
                    drawText(canvas, masked ? "••••" : valid ? "¥" + BigDecimal.valueOf(pieValues[i], 2).toPlainString() : "—", 322, y, 12, 0xFFFFFFFF, true);
                    drawText(canvas, masked ? "•••" : valid ? String.format(Locale.ROOT, "%.1f%%", pct) : "—", 384, y, 11, 0xFFD7EEE5, false);
                    p.setTextAlign(Paint.Align.LEFT);
                }
                p.setTextAlign(Paint.Align.CENTER);
                drawText(canvas, masked ? "••••" : valid ? "¥" + BigDecimal.valueOf(total, 2).toPlainString() : "—", 84, 72, 15, 0xFFFFFFFF, true);
                drawText(canvas, "总资产", 84, 90, 11, 0xFFE1F7ED, false);
                p.setTextAlign(Paint.Align.LEFT);
            } else {
                // The sample shares add up to 100.0, so the four sweeps close the ring at 360°.
                float[] vals = {72.1f, 20.1f, 3.4f, 4.4f};
                int[] colors = {0xFF00633C, 0xFF61C38A, 0xFFEEBC4C, 0xFFCCCCCA};
                RectF rect = new RectF(22, 15, 146, 139);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(18); float start = -90;
                for (int i = 0; i < 4; i++) { p.setColor(colors[i]); canvas.drawArc(rect, start, vals[i] * 3.6f, false, p); start += vals[i] * 3.6f; }
                drawText(canvas, masked ? "••••" : "58,720.36", 53, 75, 12, 0xFF14241D, true);
                drawText(canvas, "USD", 74, 93, 10, 0xFF14241D, false);
                String[] labels = {"可用资金", "持仓保证金", "冻结资金", "盈亏未结"};
                String[] values = {"42,360.50", "11,820.00", "2,000.00", "2,539.86"};
                for (int i = 0; i < 4; i++) { float y = 30 + i * 29; fillRoundRect(canvas, 177, y - 7, 185, y + 1, colors[i], 4); drawText(canvas, labels[i], 190, y, 12, 0xFF22342A, false); drawText(canvas, masked ? "••••" : values[i], 260, y, 12, 0xFF14241D, true); drawText(canvas, vals[i] + "%", 354, y, 11, 0xFF41524A, false); }
            }
        } else if (chartType == 2 && lineValues != null) {
            if (lineValues.length >= 2) {
                // The axis always includes zero. An all-zero series falls back to ±3000 cents, and
                // range is at least 100 so the division below cannot be by zero.
                long rawMin = Math.min(0, Arrays.stream(lineValues).min().orElse(0));
                long rawMax = Math.max(0, Arrays.stream(lineValues).max().orElse(0));
                if (rawMin == 0 && rawMax == 0) { rawMin = -3000; rawMax = 3000; }
                long min = rawMin, max = rawMax; double range = Math.max(100, max - min);
                // Seven gridlines run from min+range at the top (i=0) down to min at the bottom.
                // With ±3000, the labels go from 30.00 down to -30.00 in steps of 10.00.
                for (int i = 0; i < 7; i++) { float y = 13 + i * 15; p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(0.6f); p.setColor(0xFFE9EDE8); canvas.drawLine(46, y, 374, y, p); drawText(canvas, BigDecimal.valueOf(Math.round(min + range * (6 - i) / 6), 2).toPlainString(), 4, y + 3, 9, 0xFF46554C, false); }
                Path path = new Path();
                for (int i = 0; i < lineValues.length; i++) {
                    // Points are spread evenly over x 46..374. y maps min to 103 and min+range to
                    // 13.
                    float x = 46 + 328f * i / (lineValues.length - 1);
                    float y = (float) (103 - (lineValues[i] - min) * 90 / range);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                // The area is a copy of the line, closed down to the baseline at y=103, so the
                // gradient fills only beneath the curve.
                Path area = new Path(path); area.lineTo(374, 103); area.lineTo(46, 103); area.close();
                p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(0, 13, 0, 103, 0x7762CA89, 0x0462CA89, Shader.TileMode.CLAMP)); canvas.drawPath(area, p); p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setColor(0xFF008543); p.setStrokeWidth(1.8f); canvas.drawPath(path, p);
                // Point markers are drawn only for seven or fewer points, as a white fill with a
                // green outline.
                if (lineValues.length <= 7) for (int i = 0; i < lineValues.length; i++) { float x = 46 + 328f * i / (lineValues.length - 1); float y = (float) (103 - (lineValues[i] - min) * 90 / range); p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); canvas.drawCircle(x, y, 2.5f, p); p.setStyle(Paint.Style.STROKE); p.setColor(0xFF008543); p.setStrokeWidth(1.3f); canvas.drawCircle(x, y, 2.5f, p); }
                p.setTextAlign(Paint.Align.CENTER);
                // Labels are spaced evenly on their own count, not on lineValues.length. Math.max
                // stops a single label from dividing by zero.
                for (int i = 0; i < labels.length; i++) drawText(canvas, labels[i], 46 + 328f * i / Math.max(1, labels.length - 1), 122, 9, 0xFF33433B, false);
                p.setTextAlign(Paint.Align.LEFT);
            }
        } else if (chartType == 2) {
            for (int i = 0; i < 5; i++) { float y = 18 + i * 22; p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(0.6f); p.setColor(0xFFE9EDE8); canvas.drawLine(37, y, 377, y, p); drawText(canvas, 30 - i * 10 + "%", 8, y + 3, 9, 0xFF46554C, false); }
            Path path = new Path(); float lastX, lastY = 18;
            // There are 120 samples over x 37..374.96. lastY keeps the final point's height for
            // the badge and the end dot.
            for (int i = 0; i < 120; i++) { float u = i / 119f; float wave = (float) Math.sin(28 * u) * 0.04f + 0.76f * u; lastX = 2.84f * i + 37; lastY = 84 - ((float) Math.sin(u * 12) * 0.06f + wave) * 86; if (i == 0) path.moveTo(lastX, lastY); else path.lineTo(lastX, lastY); }
            Path area = new Path(path); area.lineTo(375, 106); area.lineTo(37, 106); area.close();
            p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(0, 20, 0, 106, new int[]{0x9957BF80, 0x0057BF80}, null, Shader.TileMode.CLAMP)); canvas.drawPath(area, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setColor(0xFF008543); p.setStrokeWidth(1.8f); canvas.drawPath(path, p);
            // The return badge sits 6 to 24 units above the last point.
            fillRoundRect(canvas, 329, lastY - 24, 384, lastY - 6, 0xFF008543, 8); drawText(canvas, "+27.56%", 334, lastY - 12, 10, 0xFFFFFFFF, true);
            p.setStyle(Paint.Style.FILL); p.setColor(0xFF008543); canvas.drawCircle(375, lastY, 3.8f, p);
            // Produces seven labels, "MM-01" to "MM-07", 53 units apart.
            for (int i = 0; i < 7; i++) drawText(canvas, (region == 1 ? "10-" : region == 2 ? "09-" : "11-") + String.format(Locale.US, "%02d", i + 1), 30 + i * 53, 123, 9, 0xFF33433B, false);
        } else {
            for (int i = 0; i < 3; i++) {
                Path path = new Path(); path.moveTo(135, 110); path.cubicTo(215, 105 - i * 10, 235, 30 + i * 10, 285, 56 + i * 6); path.cubicTo(338, 83, 350, -15 + i * 22, 390, 9 + i * 22); path.lineTo(390, 110); path.close();
                // Each of the three layers shifts its control points by i, and the alpha of its
                // end color rises by 0x0A per layer.
                p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(150, 20, 370, 110, new int[]{0x0873B99A, 0x303A9773 + i * 0x0A000000}, null, Shader.TileMode.CLAMP)); canvas.drawPath(path, p); p.setShader(null);
            }
        }
        canvas.restore();
    }

    public final void fillRoundRect(Canvas canvas, float l, float t, float r, float b, int color, float radius) {
        // The shader is cleared because the shared paint may still hold a gradient from an earlier
        // fill.
        Paint p = paint; p.setShader(null); p.setColor(color); p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(l, t, r, b, radius, radius, p);
    }

    /**
     * Text alignment is left alone here, so callers set it before the call and reset it to LEFT
     * afterwards.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, float size, int color, boolean bold) {
        Paint p = paint; p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(color); p.setTextSize(size); p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(text, x, y, p);
    }
}

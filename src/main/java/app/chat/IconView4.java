/*
 * Custom View that draws one of four small graphics, fixed at construction by which constructor
 * ran and recorded in mode. Each constructor stores a mode-specific payload in content and an int
 * in value. These are a decoded bitmap or null with a picture selector, a stroke color with an
 * icon name, a reusable Path with a tier level, or the owning TradePanel with a percentage. onDraw
 * switches on mode, casts content back to the type its constructor stored, and draws in a design
 * grid scaled to the view's current size. All branches share one Paint, and helpers such as
 * setSolidFill reset shader, color and style before a fill.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

public final class IconView4 extends View {
    /**
     * Selects the onDraw branch: 0 picture, 1 named line icon, 2 hexagon level badge, anything
     * else the semicircle gauge.
     */
    public final int mode;
    /**
     * Meaning depends on mode: picture selector, stroke color, tier level, or a percentage where a
     * negative value means no data.
     */
    public final int value;
    /**
     * Mode-specific payload that onDraw casts back: a Bitmap or null, an icon name String, a
     * reusable Path, or a TradePanel.
     */
    public final Object content;
    public final Paint paint;

    public IconView4(Activity activity, int value) {
        super(activity);
        this.mode = 0;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.value = value;
        // Value 4 decodes the drawable quote_bitcoin and 5 decodes quote_nas100. Every other value
        // stores null, so onDraw falls through to the vector pictures.
        this.content = value != 4 ? value != 5 ? null : BitmapFactory.decodeResource(getResources(), R.drawable.quote_nas100) : BitmapFactory.decodeResource(getResources(), R.drawable.quote_bitcoin);
        this.paint.setFilterBitmap(true);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip this picture.
        setImportantForAccessibility(2);
    }

    /**
     * value holds the ARGB color used for every stroke and fill. iconName picks the shape in
     * onDraw, and unknown names get the fallback outline.
     */
    public IconView4(int color, Activity activity, String iconName) {
        super(activity);
        this.mode = 1;
        this.value = color;
        this.content = iconName;
        this.paint = new Paint(1);
    }

    public IconView4(Context context, int level) {
        super(context);
        this.mode = 2;
        this.paint = new Paint(1);
        // The hexagon path is allocated once, then reset and rebuilt on each draw, so a size
        // change needs no new Path.
        this.content = new Path();
        this.value = level;
    }

    public IconView4(TradePanel tradePanel, int percent) {
        super(tradePanel.activity);
        this.mode = 3;
        this.content = tradePanel;
        // Flag 3 combines ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG. The TradePanel supplies the
        // activity that onDraw uses for dp conversion.
        this.paint = new Paint(3);
        this.value = percent;
        // The accessibility text matches the drawn label: a no-data message for a negative
        // percent, otherwise, for example, 42 gives 42%.
        setContentDescription(percent < 0 ? "暂无多空数据" : percent + "%");
    }

    /**
     * Fills a rounded rect of the given size at (left, top) with a diagonal two-color gradient.
     * setSolidFill first forces FILL style, and the shader is cleared afterward so later solid
     * fills are not tinted.
     */
    public final void drawGradientRoundRect(Canvas canvas, float left, float top, float width, float height) {
        setSolidFill(-15169970);
        float right = left + width;
        float bottom = top + height;
        LinearGradient gradient = new LinearGradient(left, top, right, bottom, -9124211, -16285364, Shader.TileMode.CLAMP);
        Paint paint = this.paint;
        paint.setShader(gradient);
        canvas.drawRoundRect(left, top, right, bottom, 1.8F, 1.8F, paint);
        paint.setShader(null);
    }

    public final void setSolidFill(int color) {
        Paint paint = this.paint;
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawLogoIcon(Canvas canvas, float x, float y) {
        // Offsets are design units relative to (x, y). The four quadrilaterals span x-2 to x+20
        // and y to y+14, and each is painted over the previous one, ending with the inset one.
        float upperY = y + 4.0F;
        float midX = x + 10.0F;
        float midY = y + 8.0F;
        float bottomY = y + 14.0F;
        float sideY = y + 10.0F;
        fillPolygon(canvas, -1791954, x, upperY, midX, midY, midX, bottomY, x - 2.0F, sideY);
        float rightX = x + 20.0F;
        fillPolygon(canvas, -737464, midX, midY, rightX, upperY, rightX, sideY, midX, bottomY);
        float peakX = x + 11.0F;
        fillPolygon(canvas, -8314, x, upperY, peakX, y, rightX, upperY, midX, midY);
        float highlightY = y + 3.7F;
        fillPolygon(canvas, -4682, x + 1.0F, highlightY, peakX, y + 0.7F, x + 17.0F, highlightY, midX, y + 6.5F);
    }

    /**
     * points is a flat x,y list with at least one pair. The first pair starts the path, each later
     * pair adds an edge, and close() joins back to the start; for example, (0,0, 4,0, 2,3) fills a
     * triangle.
     */
    public final void fillPolygon(Canvas canvas, int color, float... points) {
        setSolidFill(color);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        path.close();
        canvas.drawPath(path, this.paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0: {
                Bitmap bitmap = (Bitmap) this.content;
                super.onDraw(canvas);
                // Saved once here, and each of the two branches below restores, so save and
                // restore stay paired.
                canvas.save();
                Paint paint = this.paint;
                int value = this.value;
                // Value -2 draws a wave-shaped area in a 360 by 48 grid stretched separately on
                // each axis to fill the whole view, unlike the square-fitted pictures below.
                if (value == -2) {
                    canvas.scale((float) getWidth() / 360.0F, (float) getHeight() / 48.0F);
                    Path path = new Path();
                    path.moveTo(155.0F, 48.0F);
                    path.cubicTo(196.0F, 43.0F, 206.0F, 7.0F, 232.0F, 20.0F);
                    path.cubicTo(253.0F, 38.0F, 258.0F, 27.0F, 274.0F, 22.0F);
                    path.cubicTo(302.0F, 15.0F, 315.0F, 43.0F, 360.0F, 33.0F);
                    path.lineTo(360.0F, 48.0F);
                    path.close();
                    // Vertical gradient from y 13 to y 48 in design units, clamped outside that
                    // range.
                    paint.setShader(new LinearGradient(0.0F, 13.0F, 0.0F, 48.0F, -2034714, 14742502, Shader.TileMode.CLAMP));
                    canvas.drawPath(path, paint);
                    paint.setShader(null);
                    canvas.restore();
                } else {
                    // Other values fit a centered 36-unit square sized by the smaller side. For
                    // example, a 100 by 72 view gives size 72, translate (14, 0) and scale 2.
                    float size = (float) Math.min(getWidth(), getHeight());
                    canvas.translate(((float) getWidth() - size) / 2.0F, ((float) getHeight() - size) / 2.0F);
                    canvas.scale(size / 36.0F, size / 36.0F);
                    // A decoded bitmap is checked before any value test. If decoding for 4 or 5
                    // produced null, no test below matches and the final three-bar chart is drawn.
                    if (bitmap != null) {
                        // The bitmap is drawn 34 units wide at its own aspect ratio, centered on y
                        // 18. For example, 200 by 100 pixels gives halfHeight 8.5 and bounds (1,
                        // 9.5, 35, 26.5).
                        float halfHeight = 17.0F * (float) bitmap.getHeight() / (float) bitmap.getWidth();
                        canvas.drawBitmap(bitmap, null, new RectF(1.0F, 18.0F - halfHeight, 35.0F, halfHeight + 18.0F), paint);
                    } else if (value == 0) {
                        // Three logo shapes at different offsets; later calls overlap earlier
                        // ones.
                        this.drawLogoIcon(canvas, 5.0F, 17.0F);
                        this.drawLogoIcon(canvas, 17.0F, 13.0F);
                        this.drawLogoIcon(canvas, 9.0F, 3.0F);
                    } else if (value == 1) {
                        // setSolidFill supplies FILL style, then the horizontal three-stop
                        // gradient replaces the solid color for the body rectangle.
                        this.setSolidFill(-16222642);
                        paint.setShader(new LinearGradient(7.0F, 0.0F, 29.0F, 0.0F, new int[]{-16295107, -10766197, -16420022}, null, Shader.TileMode.CLAMP));
                        canvas.drawRoundRect(7.0F, 6.0F, 29.0F, 31.0F, 3.0F, 3.0F, paint);
                        paint.setShader(null);
                        this.setSolidFill(-15955625);
                        canvas.drawOval(6.0F, 3.0F, 30.0F, 10.0F, paint);
                        this.setSolidFill(-9387365);
                        canvas.drawOval(8.0F, 4.0F, 28.0F, 8.0F, paint);
                        this.setSolidFill(-6301255);
                        canvas.drawRoundRect(7.0F, 12.0F, 29.0F, 13.2F, 1.0F, 1.0F, paint);
                        canvas.drawRoundRect(7.0F, 27.0F, 29.0F, 28.2F, 1.0F, 1.0F, paint);
                        this.setSolidFill(-786442);
                        Path path = new Path();
                        path.moveTo(18.0F, 14.0F);
                        path.cubicTo(16.0F, 19.0F, 12.0F, 21.0F, 14.0F, 24.0F);
                        path.cubicTo(18.0F, 29.0F, 24.0F, 24.0F, 22.0F, 21.0F);
                        path.close();
                        canvas.drawPath(path, paint);
                        this.setSolidFill(-16422332);
                        // Start angle 0 with a 180-degree sweep covers the lower half of the oval.
                        // With useCenter false and FILL style, the area between the arc and its
                        // chord is filled.
                        canvas.drawArc(6.0F, 27.0F, 30.0F, 34.0F, 0.0F, 180.0F, false, paint);
                    } else if (value == 3) {
                        // Four gradient bars with tops rising left to right, all ending at y 34,
                        // followed by a round-jointed stroked line and an arrowhead toward the
                        // upper right.
                        this.drawGradientRoundRect(canvas, 3.0F, 25.0F, 5.0F, 9.0F);
                        this.drawGradientRoundRect(canvas, 11.0F, 22.0F, 5.0F, 12.0F);
                        this.drawGradientRoundRect(canvas, 19.0F, 19.0F, 5.0F, 15.0F);
                        this.drawGradientRoundRect(canvas, 27.0F, 15.0F, 5.0F, 19.0F);
                        this.setSolidFill(-15957424);
                        // setSolidFill leaves FILL, so the stroke settings are applied after it.
                        // The next fill returns to FILL through setSolidFill.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3.0F);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        Path path = new Path();
                        path.moveTo(4.0F, 18.0F);
                        path.lineTo(13.0F, 9.0F);
                        path.lineTo(20.0F, 13.0F);
                        path.lineTo(31.0F, 3.0F);
                        canvas.drawPath(path, paint);
                        Path arrowHead = new Path();
                        arrowHead.moveTo(24.0F, 3.0F);
                        arrowHead.lineTo(31.0F, 3.0F);
                        arrowHead.lineTo(31.0F, 10.0F);
                        canvas.drawPath(arrowHead, paint);
                    } else if (value == 2) {
                        // Three bars rising left to right.
                        this.drawGradientRoundRect(canvas, 3.0F, 22.0F, 7.0F, 12.0F);
                        this.drawGradientRoundRect(canvas, 14.0F, 15.0F, 7.0F, 19.0F);
                        this.drawGradientRoundRect(canvas, 25.0F, 7.0F, 7.0F, 27.0F);
                    } else {
                        // Three bars with the middle one tallest, reached by any value not matched
                        // above.
                        this.drawGradientRoundRect(canvas, 3.0F, 22.0F, 7.0F, 12.0F);
                        this.drawGradientRoundRect(canvas, 14.0F, 7.0F, 7.0F, 27.0F);
                        this.drawGradientRoundRect(canvas, 25.0F, 15.0F, 7.0F, 19.0F);
                    }
                    canvas.restore();
                }
                break;
            }
            case 1: {
                canvas.save();
                // Named icons use a 32-unit square centered in the view and scaled from the
                // smaller side.
                float size = (float) Math.min(getWidth(), getHeight());
                canvas.translate(((float) getWidth() - size) / 2.0F, ((float) getHeight() - size) / 2.0F);
                float scale = size / 32.0F;
                canvas.scale(scale, scale);
                int color = this.value;
                Paint paint = this.paint;
                paint.setColor(color);
                paint.setStrokeWidth(1.8F);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Every icon starts with 1.8-unit round strokes in the stored color. Filled icons
                // switch the style inside their own branch.
                paint.setStyle(Paint.Style.STROKE);
                String iconName = (String) this.content;
                if (iconName.equals("close")) {
                    canvas.drawLine(7.0F, 7.0F, 25.0F, 25.0F, paint);
                    canvas.drawLine(25.0F, 7.0F, 7.0F, 25.0F, paint);
                } else if (iconName.equals("more")) {
                    paint.setStyle(Paint.Style.FILL);
                    // Draws dots at x 6, 16 and 26.
                    for (int dotX = 6; dotX <= 26; dotX += 10) {
                        canvas.drawCircle((float) dotX, 16.0F, 2.3F, paint);
                    }
                } else if (iconName.equals("play")) {
                    paint.setStyle(Paint.Style.FILL);
                    Path path = new Path();
                    path.moveTo(10.0F, 5.0F);
                    path.lineTo(27.0F, 16.0F);
                    path.lineTo(10.0F, 27.0F);
                    path.close();
                    canvas.drawPath(path, paint);
                } else if (iconName.equals("speaker")) {
                    Path path = new Path();
                    path.moveTo(3.0F, 12.0F);
                    path.lineTo(9.0F, 12.0F);
                    path.lineTo(16.0F, 5.0F);
                    path.lineTo(16.0F, 27.0F);
                    path.lineTo(9.0F, 20.0F);
                    path.lineTo(3.0F, 20.0F);
                    path.close();
                    canvas.drawPath(path, paint);
                    // Two right-facing arcs, from -65 to 65 and from -60 to 60 degrees, stroked
                    // beside the speaker body.
                    canvas.drawArc(12.0F, 8.0F, 25.0F, 24.0F, -65.0F, 130.0F, false, paint);
                    canvas.drawArc(10.0F, 3.0F, 31.0F, 29.0F, -60.0F, 120.0F, false, paint);
                } else {
                    // Fallback for any other name: a rounded bar plus a closed outline, both
                    // stroked.
                    canvas.drawRoundRect(3.0F, 14.0F, 8.0F, 28.0F, 1.0F, 1.0F, paint);
                    Path path = new Path();
                    path.moveTo(8.0F, 15.0F);
                    path.lineTo(14.0F, 9.0F);
                    path.lineTo(16.0F, 3.0F);
                    path.cubicTo(22.0F, 3.0F, 21.0F, 10.0F, 20.0F, 13.0F);
                    path.lineTo(27.0F, 13.0F);
                    path.quadTo(30.0F, 13.0F, 29.0F, 17.0F);
                    path.lineTo(26.0F, 26.0F);
                    path.quadTo(26.0F, 28.0F, 23.0F, 28.0F);
                    path.lineTo(8.0F, 27.0F);
                    path.close();
                    canvas.drawPath(path, paint);
                }
                canvas.restore();
                break;
            }
            case 2: {
                Path path = (Path) this.content;
                float centerX = (float) getWidth() / 2.0F;
                float centerY = (float) getHeight() / 2.0F;
                // The radius is limited by 55% of the width and 47% of the height. For example,
                // 100 by 100 gives min(55, 47) = 47.
                float radius = Math.min((float) getWidth() * 0.55F, (float) getHeight() * 0.47F);
                // Nothing is drawn before layout or when a side is zero, since the radius would
                // not be positive.
                if (!(radius <= 0.0F)) {
                    path.reset();
                    // Hexagon with its first vertex pointing straight up
                    for (int i = 0; i < 6; i++) {
                        // Starting at -pi/2 and stepping by pi/3 places six vertices 60 degrees
                        // apart.
                        double angle = -1.5707963267948966 + (double) i * 3.14159265358979323846 / 3.0;
                        float pointX = radius * (float) Math.cos(angle) + centerX;
                        float pointY = radius * (float) Math.sin(angle) + centerY;
                        if (i == 0) {
                            path.moveTo(pointX, pointY);
                        } else {
                            path.lineTo(pointX, pointY);
                        }
                    }
                    path.close();
                    Paint.Style fillStyle = Paint.Style.FILL;
                    Paint paint = this.paint;
                    paint.setStyle(fillStyle);
                    int level = this.value;
                    // level indexes both tier color arrays, so it must be valid for each. The
                    // gradient runs from the top vertex to the bottom one.
                    paint.setShader(new LinearGradient(centerX, centerY - radius, centerX, centerY + radius, MembershipView.tierStartColors[level], MembershipView.tierEndColors[level], Shader.TileMode.CLAMP));
                    canvas.drawPath(path, paint);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    // An inner outline strokes the same path at 6% of the radius, scaled by 0.82
                    // about the center. save and restore keep that scale off the label.
                    paint.setStrokeWidth(radius * 0.06F);
                    paint.setColor(-1711276033);
                    canvas.save();
                    canvas.scale(0.82F, 0.82F, centerX, centerY);
                    canvas.drawPath(path, paint);
                    canvas.restore();
                    paint.setStyle(fillStyle);
                    paint.setColor(-1);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(radius * 0.86F);
                    paint.setTextAlign(Paint.Align.CENTER);
                    String label = "V" + level;
                    float ascent = paint.ascent();
                    // The baseline offset centers the text vertically. Ascent is negative, so
                    // ascent -30 and descent 8 put the baseline at centerY + 11.
                    canvas.drawText(label, centerX, centerY - (paint.descent() + ascent) / 2.0F, paint);
                }
                break;
            }
            default: {
                float halfWidth = (float) getWidth() / 2.0F;
                TradePanel tradePanel = (TradePanel) this.content;
                NativeChatActivity activity = tradePanel.activity;
                // The radius must fit both half the width minus 5dp and the height minus 8dp. The
                // gauge is the top half of a circle whose center sits 4dp above the bottom edge.
                float radius = Math.min(halfWidth - ChatUtils.dpToPx(activity, 5.0F), (float) getHeight() - ChatUtils.dpToPx(activity, 8.0F));
                float centerX = (float) getWidth() / 2.0F;
                float baseY = (float) getHeight() - ChatUtils.dpToPx(activity, 4.0F);
                RectF arcBounds = new RectF(centerX - radius, baseY - radius, centerX + radius, radius + baseY);
                float strokeWidth = ChatUtils.dpToPx(activity, 5.0F);
                Paint paint = this.paint;
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                int percent = this.value;
                // The full 180-degree track uses one color for no data and another otherwise.
                paint.setColor(percent < 0 ? -2300448 : -22102);
                canvas.drawArc(arcBounds, 180.0F, 180.0F, false, paint);
                // Progress starts at the left (180 degrees) and sweeps 1.8 degrees per percent, so
                // 50 reaches the top and 100 fills the half circle. Zero or a negative value draws
                // no progress.
                if (percent > 0) {
                    paint.setColor(-15488666);
                    canvas.drawArc(arcBounds, 180.0F, (float) percent * 1.8F, false, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(-15195617);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(ChatUtils.dpToPx(activity, 14.0F));
                // The label sits 11dp above the center line and shows a dash for no data.
                canvas.drawText(percent < 0 ? "—" : percent + "%", centerX, baseY - ChatUtils.dpToPx(activity, 11.0F), paint);
                break;
            }
        }
    }
}

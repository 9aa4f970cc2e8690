/*
 * Draws one of three vector illustrations on a View, chosen by which constructor built it (the one
 * picked by the argument's static type), which fixes mode for the view's lifetime. onDraw branches
 * on mode. Mode 0 and the default branch draw in fixed design spaces of 400x96 and 160x96 units
 * scaled to the view, while mode 1 works in fractions of the real width and height. All drawing
 * shares one anti-aliased Paint, so each step sets the color, style, stroke width or shader it
 * needs. fillPolygon and drawBadge draw with whatever style and shader that Paint already holds.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class BrandIconView extends View {
    /**
     * Shared by every branch and by fillPolygon; its state carries over between steps and between
     * onDraw calls, so a step that sets a shader clears it again afterwards.
     */
    public final Paint paint;
    /**
     * Top y of each bar in mode 0's 96-unit space, so a larger value sits lower. The 18 entries
     * give 18 bars spaced 8.8 units apart from x = 223.
     */
    public static final int[] BAR_HEIGHTS = {74, 69, 75, 59, 63, 52, 58, 43, 49, 38, 42, 29, 24, 33, 22, 14, 17, 8};

    public final int mode;

    public BrandIconView(Activity activity) {
        super(activity);
        mode = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This instance and the NativeChatActivity one are hidden from accessibility services. The
        // Context variant gets a content description instead.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public BrandIconView(Context context) {
        super(context);
        mode = 1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setContentDescription("\u4f4d\u7f6e\u793a\u610f\u56fe\uff0c\u70b9\u51fb\u540e\u67e5\u770b\u5b9e\u9645\u5730\u56fe");
        // setClipToOutline makes drawing that spills past the view, such as the partly off-screen
        // ovals of mode 1, clip to the background's outline when that background supplies one.
        setBackground(ChatUtils.createRoundedBackground(context, 0xFFE8ECE6, 9));
        setClipToOutline(true);
    }

    public BrandIconView(NativeChatActivity context) {
        super(context);
        mode = 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Draws four stacked quadrilaterals anchored at (x, y). size scales only the horizontal
     * offsets, and the vertical offsets stay fixed. Later polygons paint over earlier ones, so the
     * last, lightest one lies on top. It is called only after mode 0 has set the FILL style and a
     * null shader.
     */
    public void drawBadge(Canvas canvas, float x, float y, float size) {
        fillPolygon(canvas, 0xFFCC7914, x, y + 3, x + .27f * size, y + 5, x + .30f * size, y + 15, x - 4, y + 13);
        fillPolygon(canvas, 0xFFE6A523, x + .27f * size, y + 5, x + size, y - 4, x + size + 2, y + 5, x + .30f * size, y + 15);
        fillPolygon(canvas, 0xFFFFDF76, x, y + 3, x + .72f * size, y - 9, x + size, y - 4, x + .27f * size, y + 5);
        fillPolygon(canvas, 0xFFFFEBAC, x + 3, y + 2, x + .72f * size, y - 8, x + size - 4, y - 4, x + .28f * size, y + 3);
    }

    /**
     * Joins the points as (x, y) pairs into a closed path and fills or strokes it with the current
     * Paint style. points needs an even length of at least two: an odd length throws at points[i +
     * 1], and an empty array throws at points[0].
     */
    public void fillPolygon(Canvas canvas, int color, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (mode) {
            case 0 -> {
                super.onDraw(canvas);
                canvas.save();
                // From here the code draws in a 400x96 unit space. For example, on an 800x192 view
                // every unit becomes 2 pixels. The matching restore at the end removes the scale.
                canvas.scale(getWidth() / 400f, getHeight() / 96f);
                // Once the shader below is set it supplies the fill's colors, and only this
                // color's alpha still applies.
                paint.setColor(0xFF073F34);
                paint.setShader(new LinearGradient(0, 8, 400, 94,
                        new int[]{0xFF032421, 0xFF064138, 0xFF075439, 0xFF071F1A},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, 400, 96, paint);
                paint.setShader(null);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(.6f);
                paint.setColor(0x326FDEB1);
                // This oval extends past the 400x96 space at the right and bottom, so only its
                // upper-left arc is visible.
                canvas.drawOval(205, 7, 407, 136, paint);
                for (int i = 0; i < 4; i++) {
                    // Each of the four rings shrinks inward: i = 3 gives bounds 246, 37 to 363,
                    // 88.
                    canvas.drawOval(210 + i * 12, 16 + i * 7, 396 - i * 11, 112 - i * 8, paint);
                }
                for (int i = 0; i < 5; i++) {
                    float y = 13 + i * 17;
                    canvas.drawLine(208, y, 400, y, paint);
                }

                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < BAR_HEIGHTS.length; i++) {
                    float x = 223 + i * 8.8f;
                    float y = BAR_HEIGHTS[i];
                    // Index 0 never counts as rising. At i = 2 the value 75 exceeds 69, so that
                    // bar takes the first color. At i = 1, 69 is below 74, so it takes the second.
                    boolean rising = i > 0 && BAR_HEIGHTS[i] > BAR_HEIGHTS[i - 1];
                    paint.setColor(rising ? 0xFFED9760 : 0xFF60DB99);
                    // A 1-unit-wide thin rect from 4 above to 9 below the bar's top, then a 4x5
                    // rounded body over it. The last bar, i = 17, starts at x = 372.6.
                    canvas.drawRect(x + 1.5f, y - 4, x + 2.5f, y + 9, paint);
                    canvas.drawRoundRect(x, y, x + 4, y + 5, .6f, .6f, paint);
                }

                paint.setShader(new LinearGradient(262, 80, 400, 88,
                        0x00FFC25A, 0x99FFC15E, Shader.TileMode.CLAMP));
                canvas.drawOval(265, 76, 420, 103, paint);
                paint.setShader(null);

                paint.setShader(new LinearGradient(321, 43, 349, 43,
                        new int[]{0xFF9D4F0A, 0xFFECAA3E, 0xFFFFE39A, 0xFFB65F10},
                        null, Shader.TileMode.CLAMP));
                // The horizontal four-stop gradient spans only x 321 to 349, so this rounded
                // column is shaded across its width. The ovals and thin bands that follow are
                // drawn on top of it.
                canvas.drawRoundRect(321, 43, 350, 89, 4, 4, paint);
                paint.setShader(null);
                paint.setColor(0xFFFFCE62);
                canvas.drawOval(321, 39, 350, 48, paint);
                paint.setColor(0xFFBD761D);
                canvas.drawOval(323, 41, 348, 46, paint);
                paint.setColor(0xFFFFDC83);
                canvas.drawRect(321, 56, 350, 58, paint);
                canvas.drawRect(321, 78, 350, 80, paint);

                // The anchors and sizes set each badge's place and width. The later calls draw
                // over the earlier ones where they overlap.
                drawBadge(canvas, 304, 81, 31);
                drawBadge(canvas, 356, 78, 39);
                drawBadge(canvas, 346, 62, 38);
                canvas.restore();
            }
            case 1 -> {
                super.onDraw(canvas);
                float width = getWidth();
                float height = getHeight();
                paint.setColor(0xFFD5E8BD);
                // The ovals start above the view (negative top), so only their lower parts are
                // drawn.
                canvas.drawOval(width * .14f, -height * .15f, width * .40f, height * .85f, paint);
                canvas.drawOval(width * .84f, -height * .50f, width * 1.15f, height * .70f, paint);

                paint.setColor(0xFFFCFDF9);
                paint.setStrokeWidth(height * .10f);
                // Indexes -1 to 3 push each stripe pair across and beyond both edges. With width
                // 100, index -1 runs from x = -40 to x = 15, so the stripes still cover the left
                // side.
                for (int index = -1; index < 4; index++) {
                    float offset = index * width;
                    canvas.drawLine(offset * .4f, -10,
                            .55f * width + offset * .4f, height + 10, paint);
                    canvas.drawLine(offset * .45f, height + 5,
                            width * .5f + offset * .45f, -10, paint);
                }

                paint.setColor(0xFF075B45);
                float cx = width * .5f;
                float cy = height * .4f;
                // The pin scales with height only. With height 100 the head is centred at y = 40
                // with radius 15, the triangle tip lies at y = 67, and the inner circle has radius
                // 6.
                float radius = height * .15f;
                canvas.drawCircle(cx, cy, radius, paint);
                Path pin = new Path();
                pin.moveTo(cx - radius * .85f, cy + radius * .4f);
                pin.lineTo(cx, cy + radius * 1.8f);
                pin.lineTo(cx + radius * .85f, cy + radius * .4f);
                pin.close();
                canvas.drawPath(pin, paint);
                paint.setColor(0xFFFCFDF9);
                canvas.drawCircle(cx, cy, radius * .4f, paint);
            }
            default -> {
                canvas.save();
                // Scales to a 160x96 unit space. There are two saves, this one and the clip save,
                // and each has its own restore.
                canvas.scale(getWidth() / 160f, getHeight() / 96f);
                Path board = new Path();
                board.moveTo(4, 28);
                board.lineTo(130, 5);
                board.lineTo(130, 72);
                board.lineTo(4, 87);
                board.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(3, 15, 136, 84,
                        0x6678D7B1, 0x062EEDC3, Shader.TileMode.CLAMP));
                canvas.drawPath(board, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(.8f);
                paint.setColor(0x9AD7FAE9);
                canvas.drawPath(board, paint);
                canvas.save();
                // Clipping to the board keeps the grid and the bars inside its slanted edges. The
                // restore after the bars removes the clip but keeps the scale.
                canvas.clipPath(board);
                paint.setStrokeWidth(.5f);
                paint.setColor(0x416AC6A6);
                // Draws vertical lines at x = 17, 32, … 122, eight lines, because 137 passes 128.
                for (int x = 17; x <= 128; x += 15) {
                    canvas.drawLine(x, 9, x, 90, paint);
                }
                // Draws six slanted lines, at y = 16, 29, 42, 55, 68 and 81. Each drops 18 units
                // from its right end to its left end.
                for (int y = 16; y <= 90; y += 13) {
                    canvas.drawLine(4, y + 18, 131, y, paint);
                }
                for (int i = 0; i < 10; i++) {
                    float x = 13 + 11 * i;
                    // Every third bar, i = 0, 3, 6 and 9, is pushed 5 units lower. For example, i
                    // = 3 gives x = 46 and y = 59 + 5 = 64. Bars with i % 3 == 1 take the lighter
                    // color.
                    float y = 71 - 4 * i + (i % 3 == 0 ? 5 : 0);
                    paint.setColor(i % 3 == 1 ? 0xFFCEE8D8 : 0xFF65D7A2);
                    // The style switches within each pass: STROKE for the thin line and FILL for
                    // the rect drawn over it.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(.85f);
                    canvas.drawLine(x, y - 5, x, y + 10, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x - 2.6f, y - 2, x + 2.6f, y + 6, paint);
                }
                canvas.restore();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(70, 72, 151, 94,
                        0xFFB58B46, 0xFF533D28, Shader.TileMode.CLAMP));
                canvas.drawOval(new RectF(72, 75, 157, 95), paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFF1CD88);
                paint.setStrokeWidth(1.1f);
                // The outline stops at y = 91, above the fill's bottom of 95, so it traces only
                // the upper part of the filled oval.
                canvas.drawOval(new RectF(72, 75, 157, 91), paint);
                // A closed outline of straight and quadratic segments. It is filled with a
                // horizontal four-stop gradient spanning x 109 to 133.
                Path rocket = new Path();
                rocket.moveTo(108, 81);
                rocket.quadTo(107, 76, 112, 73);
                rocket.lineTo(117, 58);
                rocket.quadTo(118, 49, 113, 42);
                rocket.lineTo(110, 36);
                rocket.lineTo(132, 36);
                rocket.lineTo(128, 43);
                rocket.quadTo(123, 54, 128, 69);
                rocket.lineTo(134, 76);
                rocket.quadTo(136, 81, 130, 83);
                rocket.lineTo(112, 83);
                rocket.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(109, 52, 133, 52,
                        new int[]{0xFF866037, 0xFFFFE6A7, 0xFF673F23, 0xFFD8A963},
                        null, Shader.TileMode.CLAMP));
                canvas.drawPath(rocket, paint);
                paint.setShader(null);
                paint.setColor(0xFFF1C777);
                // Two overlapping rects form a cross shape above the path.
                canvas.drawRect(119, 24, 123, 37, paint);
                canvas.drawRect(115, 27, 127, 31, paint);
                canvas.restore();
            }
        }
    }
}

/*
 * Draws one of many small vector icons, chosen by a name string, into a square box fitted inside
 * the view's padded content area. Each draw starts with `onDraw`, which maps a 32-by-32 design
 * grid onto that box and resets the shared `Paint` to a round-capped stroke in the base color. It
 * then runs the single switch branch matching `iconName`, built from paths, shapes and the
 * `drawPolyline` helper. Branches change the paint's style, color or stroke width as they go.
 * Those changes last until the next `onDraw` resets them.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Outline glyph view drawn on a 32-unit grid.
 */
public final class IconView2 extends View {
    /**
     * Selects the branch in `onDraw`. It is public and mutable, but assigning it does not itself
     * request a redraw; the new name only shows on the next draw. A null value makes the string
     * switch throw a `NullPointerException`. Any name without a case falls to the `default`
     * branch.
     */
    public String iconName;
    /**
     * Base color applied to the paint at the start of every draw. Some branches (`verifiedGold`,
     * `goldBars`, the second wedge of `tradePie`) replace it with fixed colors, and others draw a
     * fixed-color overlay after a base-color shape.
     */
    public final int color;
    /**
     * One paint is shared by every branch and by `drawPolyline`, so each drawing call uses
     * whatever style, color and width the preceding steps left on it. Anti-aliasing is set once
     * here and is never changed later.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView2(Context context, String iconName, int color) {
        super(context);
        this.iconName = iconName;
        this.color = color;
        // The glyph is excluded from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Joins the x,y pairs in `points` with straight segments, in order, using the paint's current
     * state. It needs at least one full pair. An odd-length array throws when the loop reads
     * `points[i + 1]` past the end. The path is never closed explicitly, so outlines such as the
     * shield repeat their first point at the end. For example, `(16, 8, 16, 24)` gives a single
     * vertical segment. When a branch has set the style to `FILL`, the open path is filled as if
     * closed, which is how `starFilled` gets a solid star.
     */
    public final void drawPolyline(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The canvas state is saved here, so the translate and scale below can be undone by the
        // matching `restore` at the end.
        super.onDraw(canvas);
        canvas.save();
        // Padded content width and height are clamped at zero. This keeps a view smaller than its
        // padding from producing a negative size and a mirrored scale.
        float width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        float height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        // The icon uses the shorter side, so it stays square and is centred along the longer axis.
        // For example, a 100x60 view with no padding gives `size` 60, shifts right by (100-60)/2 =
        // 20, and scales by 60/32 = 1.875. The grid point (32, 32) then lands at pixel (80, 60).
        float size = Math.min(width, height);
        canvas.translate(getPaddingLeft() + (width - size) / 2f, getPaddingTop() + (height - size) / 2f);
        float scale = size / 32f;
        canvas.scale(scale, scale);
        // These settings are reset on every draw because many branches leave the paint in `FILL`,
        // another color or a wider stroke. Without the reset, one icon's state would leak into the
        // next frame. The stroke width is in grid units, so it scales with the icon.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Each case draws in grid coordinates from 0 to 32, with y increasing downward.
        switch (iconName) {
            case "message":
                Path messageBubble = new Path();
                messageBubble.moveTo(5, 23);
                // The bubble body is two cubic curves. The tail is the straight return to (3, 29)
                // and the closing segment back to (5, 23).
                messageBubble.cubicTo(-1, 7, 12, -1, 24, 6);
                messageBubble.cubicTo(37, 16, 23, 33, 10, 27);
                messageBubble.lineTo(3, 29);
                messageBubble.close();
                canvas.drawPath(messageBubble, paint);
                break;
            case "liveVideo":
                // Both the body and the side triangle are filled in the base color. The play
                // triangle must come after them, because it is painted on top in a fixed color.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(2, 6, 23, 26, 3, 3, paint);
                Path videoMask = new Path();
                videoMask.moveTo(25, 12);
                videoMask.lineTo(31, 8);
                videoMask.lineTo(31, 24);
                videoMask.lineTo(25, 20);
                videoMask.close();
                canvas.drawPath(videoMask, paint);
                paint.setColor(0xFFF6F8F4);
                Path videoPlay = new Path();
                videoPlay.moveTo(10, 11);
                videoPlay.lineTo(10, 21);
                videoPlay.lineTo(18, 16);
                videoPlay.close();
                canvas.drawPath(videoPlay, paint);
                break;
            case "devices":
                // The first polyline outlines a screen open at its right edge, where the phone
                // shape drawn by `drawRoundRect` sits. The second polyline draws the stand and
                // base.
                drawPolyline(canvas, 26, 10, 26, 3, 2, 3, 2, 23, 17, 23);
                drawPolyline(canvas, 11, 23, 11, 28, 17, 28, 6, 28);
                canvas.drawRoundRect(21, 12, 31, 30, 2, 2, paint);
                break;
            case "gameRulesFee":
                // Android arcs start at the 3 o'clock position and sweep clockwise with y pointing
                // down, so a sweep from 0 to 180 draws the lower half of each oval. The loop runs
                // for i = 9, 14 and 19, giving three stacked lower rims. The last one spans y 19
                // to 29, with its bottom at y 29.
                canvas.drawOval(4, 3, 28, 12, paint);
                drawPolyline(canvas, 4, 8, 4, 23);
                drawPolyline(canvas, 28, 8, 28, 23);
                for (int i = 9; i <= 19; i += 5) {
                    canvas.drawArc(4, i, 28, i + 10, 0, 180, false, paint);
                }
                break;
            case "settings":
                Path gear = new Path();
                // The gear is a 48-point polygon around (16, 16), starting at the top because of
                // the -π/2 offset. Within every group of six points, indexes 1 and 2 sit at radius
                // 14 and the rest at radius 11, giving 8 teeth. For example, i = 1 has angle 2π/48
                // - π/2, which is -82.5°, and radius 14. That gives about x = 16 + 0.13·14 ≈ 17.8
                // and y = 16 - 0.99·14 ≈ 2.1.
                for (int i = 0; i < 48; i++) {
                    double angle = (Math.PI * 2 * i / 48) - Math.PI / 2;
                    float radius = i % 6 == 1 || i % 6 == 2 ? 14f : 11f;
                    float x = 16 + (float) Math.cos(angle) * radius;
                    float y = 16 + (float) Math.sin(angle) * radius;
                    if (i == 0) {
                        gear.moveTo(x, y);
                    } else {
                        gear.lineTo(x, y);
                    }
                }
                gear.close();
                canvas.drawPath(gear, paint);
                canvas.drawCircle(16, 16, 4.5f, paint);
                break;
            case "authChat":
                canvas.drawRoundRect(3, 4, 29, 25, 6, 6, paint);
                drawPolyline(canvas, 6, 24, 5, 30, 14, 25);
                drawPolyline(canvas, 9, 11, 23, 11);
                drawPolyline(canvas, 9, 17, 18, 17);
                break;
            case "authLive":
                canvas.drawRoundRect(2, 5, 30, 27, 4, 4, paint);
                drawPolyline(canvas, 13, 11, 22, 16, 13, 22, 13, 11);
                break;
            case "authCandles":
                // Three candles are drawn at x = 6, 16 and 26. Only the middle one (i = 1) starts
                // higher, at y 5 instead of 11. Each wick runs from y - 4 to y + 21, and each body
                // from y to y + 14.
                for (int i = 0; i < 3; i++) {
                    float x = 6 + i * 10;
                    float y = i == 1 ? 5 : 11;
                    drawPolyline(canvas, x, y - 4, x, y + 21);
                    canvas.drawRect(x - 3, y, x + 3, y + 14, paint);
                }
                break;
            case "verified":
                // This outline starts and ends at (16, 2), so it closes without `Path.close()`.
                // The same point list is reused by `lock` and `shield`.
                drawPolyline(canvas, 16, 2, 28, 7, 27, 21, 22, 27, 16, 30, 10, 27, 5, 21, 4, 7, 16, 2);
                drawPolyline(canvas, 10, 15, 14, 20, 22, 11);
                break;
            case "lock":
                drawPolyline(canvas, 16, 2, 28, 7, 27, 21, 22, 27, 16, 30, 10, 27, 5, 21, 4, 7, 16, 2);
                canvas.drawRoundRect(11, 14, 21, 24, 2, 2, paint);
                // A sweep from 180 to 360 draws the upper half of the 8x12 oval, forming the
                // shackle above the lock body.
                canvas.drawArc(12, 8, 20, 20, 180, 180, false, paint);
                break;
            case "brand":
                // The arc starts at 35° and sweeps 295°, ending at 330°. This leaves a 65° gap on
                // the right side where the leaf curves are drawn.
                canvas.drawArc(2, 2, 27, 25, 35, 295, false, paint);
                drawPolyline(canvas, 5, 22, 2, 29, 11, 25, 17, 26);
                Path leaf = new Path();
                leaf.moveTo(20, 30);
                leaf.cubicTo(16, 20, 22, 17, 31, 18);
                leaf.cubicTo(29, 28, 23, 29, 20, 26);
                canvas.drawPath(leaf, paint);
                drawPolyline(canvas, 19, 31, 25, 23);
                break;
            case "heartFilled": case "heart":
                // The two names share one path. Only the filled variant switches style, and the
                // outline variant keeps the stroke set at the top of `onDraw`.
                if (iconName.equals("heartFilled")) paint.setStyle(Paint.Style.FILL);
                Path heart = new Path();
                heart.moveTo(16, 28);
                heart.cubicTo(0, 18, 0, 9, 6, 5);
                heart.cubicTo(10, 2, 15, 5, 16, 8);
                heart.cubicTo(18, 3, 23, 2, 27, 6);
                heart.cubicTo(34, 14, 25, 22, 16, 28);
                heart.close();
                canvas.drawPath(heart, paint);
                break;
            case "starFilled": paint.setStyle(Paint.Style.FILL);
                // falls through to draw the star outline filled
            case "star":
                drawPolyline(canvas, 16, 2, 21, 11, 31, 13, 24, 20, 25, 30, 16, 25, 7, 30, 8, 20, 1, 13, 11, 11, 16, 2);
                break;
            case "tradeConfirmCandles":
                // Four candles step up and to the right. For index 0, x is 0, the wick runs at x 4
                // from y 14 to 28, and the body spans x 2 to 6 and y 18 to 24. Each later index
                // moves 7 right and 5 up. The style is toggled inside the loop because the wick
                // must be stroked while the body is filled.
                for (int index = 0; index < 4; index += 1) {
                    int x = index * 7;
                    int bodyY = 18 - index * 5;
                    paint.setStyle(Paint.Style.STROKE);
                    drawPolyline(canvas, x + 4, bodyY - 4, x + 4, bodyY + 10);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(x + 2, bodyY, x + 6, bodyY + 6, 1, 1, paint);
                }
                break;
            // The circle with two opposite arrows is three draw calls placed on two lines.
            case "tradeCircle": canvas.drawCircle(16, 16, 13, paint);
                drawPolyline(canvas, 9, 12, 23, 12, 19, 8); drawPolyline(canvas, 23, 20, 9, 20, 13, 24); break;
            case "tradeGold":
                paint.setStyle(Paint.Style.FILL);
                // Each row is {left, top, right, bottom}. Every bar becomes a trapezoid whose top
                // edge is inset by 3 on each side. For example, {9, 6, 23, 15} runs from 12 to 20
                // along y 6 and from 9 to 23 along y 15.
                int[][] bars = {{9, 6, 23, 15}, {2, 17, 15, 26}, {17, 17, 30, 26}};
                for (int[] b : bars) {
                    Path barPath = new Path();
                    barPath.moveTo(b[0] + 3, b[1]);
                    barPath.lineTo(b[2] - 3, b[1]);
                    barPath.lineTo(b[2], b[3]);
                    barPath.lineTo(b[0], b[3]);
                    barPath.close();
                    canvas.drawPath(barPath, paint);
                }
                // The style is put back to `STROKE`. The next draw resets it anyway.
                paint.setStyle(Paint.Style.STROKE);
                break;
            // The first wedge, sweeping 270 from the right, leaves the top-right quadrant empty. The
            // second wedge is drawn after it in a fixed dark color, shifted 4 right and 3 up, so
            // it sits over that gap.
            case "tradePie": paint.setStyle(Paint.Style.FILL); canvas.drawArc(3, 4, 28, 29, 0, 270, true, paint); paint.setColor(0xFF0B5C3B); canvas.drawArc(7, 1, 31, 25, -90, 90, true, paint); break;
            // These two icons share the open tray outline and differ only in arrow direction.
            // Withdraw runs the shaft up to a head at y 3, while deposit runs it down to a head at
            // y 21.
            case "tradeWithdraw": drawPolyline(canvas, 4, 16, 4, 27, 28, 27, 28, 16); drawPolyline(canvas, 16, 22, 16, 3, 8, 11); drawPolyline(canvas, 16, 3, 24, 11); break;
            case "tradeDeposit": drawPolyline(canvas, 4, 16, 4, 27, 28, 27, 28, 16); drawPolyline(canvas, 16, 3, 16, 21, 9, 14); drawPolyline(canvas, 16, 21, 23, 14); break;
            case "tradeEye": canvas.drawOval(2, 8, 30, 24, paint); canvas.drawCircle(16, 16, 4, paint); break;
            // This is the open eye plus one diagonal stroke across the whole grid.
            case "tradeEyeClosed": canvas.drawOval(2, 8, 30, 24, paint); canvas.drawCircle(16, 16, 4, paint); drawPolyline(canvas, 3, 3, 29, 29); break;
            // With the round cap set in `onDraw`, `drawPoint` paints a dot as wide as the stroke.
            // The other `drawPoint` calls below rely on the same effect.
            case "tradeWallet": canvas.drawRoundRect(3, 6, 28, 27, 4, 4, paint); drawPolyline(canvas, 5, 6, 5, 3, 24, 3, 26, 6); canvas.drawRoundRect(21, 13, 30, 21, 2, 2, paint); canvas.drawPoint(25, 17, paint); break;
            // Two upper half-rims share the centre (16, 16) with the small circle.
            case "tradeSignal": canvas.drawArc(2, 2, 30, 30, 180, 180, false, paint); canvas.drawArc(7, 7, 25, 25, 180, 180, false, paint); canvas.drawCircle(16, 16, 3, paint); break;
            case "tradeShieldCheck":
                // The order is fixed: a filled base-color disc, a white filled shield over it,
                // then a check mark in the base color at a wider 2.5 stroke. The wider stroke
                // lasts only until the width reset at the next draw.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(16, 16, 15, paint);
                paint.setColor(Color.WHITE);
                Path tradeShield = new Path();
                tradeShield.moveTo(16, 7);
                tradeShield.lineTo(24, 10);
                tradeShield.lineTo(24, 16);
                // The quadratic curves round the lower half of the shield into the point at (16,
                // 26).
                tradeShield.quadTo(24, 22, 16, 26);
                tradeShield.quadTo(8, 22, 8, 16);
                tradeShield.lineTo(8, 10);
                tradeShield.close();
                canvas.drawPath(tradeShield, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth(2.5f);
                drawPolyline(canvas, 12, 16, 15, 19, 20, 14);
                break;
            case "fundBank": canvas.drawRoundRect(3, 6, 29, 26, 4, 4, paint); drawPolyline(canvas, 3, 13, 29, 13); drawPolyline(canvas, 7, 20, 12, 20); drawPolyline(canvas, 22, 20, 25, 20); break;
            case "fundArrowRight": drawPolyline(canvas, 5, 16, 26, 16, 18, 8); drawPolyline(canvas, 26, 16, 18, 24); break;
            case "fundForward": drawPolyline(canvas, 12, 6, 22, 16, 12, 26); break;
            case "fundArrowLeft": drawPolyline(canvas, 27, 16, 6, 16, 14, 8); drawPolyline(canvas, 6, 16, 14, 24); break;
            // An upper half-arc forms the headband, with two round rectangles at its ends. The
            // final polyline runs from the right cup down toward the centre at y 27.
            case "fundSupport": canvas.drawArc(4, 4, 28, 28, 180, 180, false, paint); canvas.drawRoundRect(3, 14, 9, 23, 2, 2, paint); canvas.drawRoundRect(23, 14, 29, 23, 2, 2, paint); drawPolyline(canvas, 26, 23, 23, 27, 17, 27); break;
            case "pointsGift":
                canvas.drawRoundRect(5, 14, 27, 29, 2, 2, paint);
                canvas.drawRoundRect(3, 10, 29, 16, 1, 1, paint);
                drawPolyline(canvas, 16, 10, 16, 29);
                Path bow = new Path();
                bow.moveTo(16, 10);
                // The bow is two cubic loops that both meet at (16, 10), one curling left and one
                // curling right. `close` returns to the start point of the last contour.
                bow.cubicTo(1, 11, 7, -1, 12, 4);
                bow.lineTo(16, 10);
                bow.cubicTo(31, 11, 25, -1, 20, 4);
                bow.close();
                canvas.drawPath(bow, paint);
                break;
            // This is a frame, a small circle at (22, 10), and an open curve across the lower
            // part. The curve path is stroked and never closed.
            case "momentsAlbum": canvas.drawRoundRect(3, 3, 29, 29, 5, 5, paint); canvas.drawCircle(22, 10, 3, paint); Path moonPath = new Path(); moonPath.moveTo(3, 21); moonPath.cubicTo(11, 12, 16, 17, 21, 21); moonPath.quadTo(25, 24, 29, 23); canvas.drawPath(moonPath, paint); break;
            case "discover": canvas.drawCircle(16, 16, 13, paint); canvas.drawCircle(16, 16, 4, paint); drawPolyline(canvas, 17, 3, 7, 22, 28, 22, 17, 3); break;
            case "camera": drawPolyline(canvas, 3, 9, 9, 9, 12, 5, 21, 5, 24, 9, 29, 9, 29, 28, 3, 28, 3, 9); canvas.drawCircle(16, 18, 6, paint); break;
            case "photo": canvas.drawRoundRect(3, 4, 29, 28, 3, 3, paint); canvas.drawCircle(11, 11, 2, paint); drawPolyline(canvas, 4, 24, 13, 15, 18, 21, 23, 17, 29, 24); break;
            // Both arcs are centred on 0°, which is the right side. They run from -60° to 60° and
            // from -55° to 55°, opening to the right of the dot at (10, 16).
            case "voice": canvas.drawCircle(16, 16, 13, paint); canvas.drawArc(6, 9, 20, 23, -60, 120, false, paint); canvas.drawArc(4, 5, 26, 27, -55, 110, false, paint); canvas.drawPoint(10, 16, paint); break;
            case "voiceCircle": canvas.drawCircle(16, 16, 14, paint); drawPolyline(canvas, 9, 14, 12, 12, 12, 20, 9, 18, 9, 14); canvas.drawArc(9, 10, 21, 22, -55, 110, false, paint); canvas.drawArc(7, 7, 25, 25, -50, 100, false, paint); break;
            // The pin outline is four cubics from the tip at (16, 30), up around the top at y 2
            // and back down. The circle drawn first marks the hole.
            case "location": canvas.drawCircle(16, 12, 4, paint); Path pinPath = new Path(); pinPath.moveTo(16, 30); pinPath.cubicTo(12, 26, 5, 19, 5, 12); pinPath.cubicTo(5, 6, 10, 2, 16, 2); pinPath.cubicTo(22, 2, 27, 6, 27, 12); pinPath.cubicTo(27, 19, 20, 26, 16, 30); pinPath.close(); canvas.drawPath(pinPath, paint); break;
            case "playFill":
                paint.setStyle(Paint.Style.FILL);
                Path playTriangle = new Path();
                // This triangle is filled, not stroked, so it has no stroke outline.
                playTriangle.moveTo(9, 3);
                playTriangle.lineTo(28, 16);
                playTriangle.lineTo(9, 29);
                playTriangle.close();
                canvas.drawPath(playTriangle, paint);
                break;
            case "marketPump": drawPolyline(canvas, 2, 29, 30, 29); drawPolyline(canvas, 12, 29, 18, 11, 24, 29, 12, 29, 21, 19, 15, 20); drawPolyline(canvas, 7, 15, 26, 7, 29, 13, 8, 20, 7, 15); drawPolyline(canvas, 9, 20, 9, 29); break;
            case "marketShare": drawPolyline(canvas, 13, 5, 5, 5, 4, 6, 4, 27, 5, 28, 26, 28, 27, 27, 27, 18); drawPolyline(canvas, 13, 19, 14, 15, 27, 4, 20, 4); drawPolyline(canvas, 27, 4, 27, 11); break;
            // The three bars are filled; their left edges are x 3, 13 and 23, and their tops are y
            // 16, 4 and 12.
            case "marketBars": paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(3, 16, 9, 29, 2, 2, paint); canvas.drawRoundRect(13, 4, 19, 29, 2, 2, paint); canvas.drawRoundRect(23, 12, 29, 29, 2, 2, paint); break;
            case "calendarPlay": canvas.drawRoundRect(3, 6, 29, 29, 4, 4, paint); drawPolyline(canvas, 10, 2, 10, 9); drawPolyline(canvas, 22, 2, 22, 9); drawPolyline(canvas, 13, 14, 22, 19, 13, 24, 13, 14); break;
            case "calendarCheck": canvas.drawRoundRect(4, 6, 28, 29, 2, 2, paint); drawPolyline(canvas, 4, 12, 28, 12); drawPolyline(canvas, 10, 3, 10, 9); drawPolyline(canvas, 22, 3, 22, 9); drawPolyline(canvas, 10, 20, 14, 24, 22, 16); break;
            case "calendar": canvas.drawRoundRect(4, 7, 28, 29, 3, 3, paint); drawPolyline(canvas, 4, 14, 28, 14); drawPolyline(canvas, 10, 3, 10, 10); drawPolyline(canvas, 22, 3, 22, 10); break;
            // `index % 2` picks the column and `index / 2` picks the row, with a step of 15 in
            // each. For example, index 3 gives column 1 and row 1, which is the square from (18,
            // 18) to (29, 29).
            case "grid": for (int index = 0; index < 4; index += 1) canvas.drawRoundRect(3 + index % 2 * 15, 3 + index / 2 * 15, 14 + index % 2 * 15, 14 + index / 2 * 15, 2, 2, paint); break;
            case "globe": canvas.drawCircle(16, 16, 13, paint); canvas.drawOval(10, 3, 22, 29, paint); drawPolyline(canvas, 3, 16, 29, 16); break;
            case "plus": canvas.drawCircle(16, 16, 13, paint); drawPolyline(canvas, 16, 8, 16, 24); drawPolyline(canvas, 8, 16, 24, 16); break;
            // The body oval spans y 18 to 39, and only its upper half (180 to 360) is drawn, so
            // the visible curve stays above y 29. The cross at the right is drawn separately.
            case "addPerson": canvas.drawCircle(14, 8, 6, paint); canvas.drawArc(3, 18, 25, 39, 180, 180, false, paint); drawPolyline(canvas, 26, 18, 26, 29); drawPolyline(canvas, 21, 23, 31, 23); break;
            case "add":
                canvas.drawCircle(12, 9, 5.5f, paint);
                Path addBody = new Path();
                addBody.moveTo(3, 28);
                addBody.lineTo(3, 25);
                addBody.cubicTo(3, 17, 16, 15, 21, 22);
                canvas.drawPath(addBody, paint);
                drawPolyline(canvas, 25, 17, 25, 29);
                drawPolyline(canvas, 19, 23, 31, 23);
                break;
            case "group":
                canvas.drawCircle(11, 9, 5, paint);
                Path groupBody = new Path();
                groupBody.moveTo(3, 28);
                groupBody.lineTo(3, 25);
                // Both control points sit at y 16, which bends the curve into a shoulder arc
                // between the straight sides at x 3 and x 19.
                groupBody.cubicTo(3, 16, 19, 16, 19, 25);
                groupBody.lineTo(19, 28);
                canvas.drawPath(groupBody, paint);
                // The arc starts at -80° and sweeps 160°, so it forms a right-facing partial
                // circle for the second head. The `groupSide` path traces a shoulder below it.
                canvas.drawArc(18, 4, 28, 14, -80, 160, false, paint);
                Path groupSide = new Path();
                groupSide.moveTo(23, 18);
                groupSide.cubicTo(28, 18, 29, 21, 29, 25);
                groupSide.lineTo(29, 28);
                canvas.drawPath(groupSide, paint);
                break;
            // unknown names fall back to the person glyph
            case "person": case "user": default: canvas.drawCircle(16, 9, 5.5f, paint); Path person = new Path(); person.moveTo(5, 29); person.lineTo(5, 26); person.cubicTo(5, 15, 27, 15, 27, 26); person.lineTo(27, 29); canvas.drawPath(person, paint); break;
            case "personFilled":
                // The head and the rounded body are filled, with no outline stroke.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(16, 8, 6, paint);
                canvas.drawRoundRect(6, 16, 26, 30, 9, 9, paint);
                break;
            case "scan": drawPolyline(canvas, 3, 11, 3, 4, 11, 4); drawPolyline(canvas, 21, 4, 29, 4, 29, 11); drawPolyline(canvas, 3, 21, 3, 28, 11, 28); drawPolyline(canvas, 21, 28, 29, 28, 29, 21); drawPolyline(canvas, 3, 16, 29, 16); break;
            // The last three short polylines are 2-unit strokes inside the three corner squares.
            // With round caps they show as small marks.
            case "qr": canvas.drawRect(3, 3, 13, 13, paint); canvas.drawRect(19, 3, 29, 13, paint); canvas.drawRect(3, 19, 13, 29, paint); drawPolyline(canvas, 19, 19, 23, 19, 23, 23, 29, 23, 29, 29); drawPolyline(canvas, 19, 24, 19, 29); drawPolyline(canvas, 8, 7, 8, 9); drawPolyline(canvas, 24, 7, 24, 9); drawPolyline(canvas, 8, 23, 8, 25); break;
            case "shield": drawPolyline(canvas, 16, 2, 28, 7, 27, 21, 22, 27, 16, 30, 10, 27, 5, 21, 4, 7, 16, 2); canvas.drawCircle(16, 12, 3, paint); canvas.drawArc(10, 17, 22, 28, 190, 160, false, paint); break;
            // The style toggles inside the loop: the wick is stroked, the body filled, and then
            // the style goes back to `STROKE` for the next wick. The x values are 6, 16 and 26,
            // and y steps up 12, 8, 4. For index 0, the wick runs from y 7 to 29 and the body from
            // y 12 to 23.
            case "candles": for (int index = 0; index < 3; index += 1) { float x = 6 + index * 10; float y = 12 - index * 4; drawPolyline(canvas, x, y - 5, x, y + 17); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x - 3, y, x + 3, y + 11, 1, 1, paint); paint.setStyle(Paint.Style.STROKE); } break;
            case "history": canvas.drawCircle(14, 14, 11, paint); drawPolyline(canvas, 14, 6, 14, 15, 20, 15); drawPolyline(canvas, 23, 24, 29, 30); break;
            // Two 138° arcs on the same circle start 180° apart, at 200° and 20°, leaving two
            // gaps. Each polyline adds an arrowhead near one arc end.
            case "historyRefresh": canvas.drawArc(5, 5, 27, 27, 200, 138, false, paint); canvas.drawArc(5, 5, 27, 27, 20, 138, false, paint); drawPolyline(canvas, 25, 4, 27, 11, 20, 10); drawPolyline(canvas, 7, 28, 5, 21, 12, 22); break;
            case "exchange": canvas.drawArc(3, 4, 29, 28, 200, 140, false, paint); canvas.drawArc(3, 4, 29, 28, 20, 140, false, paint); drawPolyline(canvas, 24, 3, 29, 11, 20, 11); drawPolyline(canvas, 8, 29, 3, 21, 12, 21); break;
            case "trend": drawPolyline(canvas, 3, 25, 12, 15, 18, 20, 29, 6); drawPolyline(canvas, 21, 6, 29, 6, 29, 14); break;
            // The bell outline is shared, and only `bellOff` adds the diagonal slash. The final
            // arc is the lower half of a small oval under the rim.
            case "bell": case "bellOff": drawPolyline(canvas, 5, 25, 8, 21, 8, 13); canvas.drawArc(8, 5, 24, 21, 180, 180, false, paint); drawPolyline(canvas, 24, 13, 24, 21, 27, 25, 5, 25); canvas.drawArc(12, 23, 20, 31, 0, 180, false, paint); if (iconName.equals("bellOff")) drawPolyline(canvas, 4, 4, 28, 28); break;
            // The rising line and its arrow are stroked first. The style then switches to `FILL`
            // for the four bars, whose tops step from y 24 up to y 12 while the bottoms all sit at
            // y 30.
            case "marketRising": drawPolyline(canvas, 2, 19, 11, 16, 19, 11, 29, 3, 21, 4); drawPolyline(canvas, 29, 3, 29, 10); paint.setStyle(Paint.Style.FILL); canvas.drawRect(3, 24, 7, 30, paint); canvas.drawRect(10, 21, 14, 30, paint); canvas.drawRect(17, 16, 21, 30, paint); canvas.drawRect(24, 12, 28, 30, paint); break;
            case "fullscreen": drawPolyline(canvas, 3, 11, 3, 3, 11, 3); drawPolyline(canvas, 21, 3, 29, 3, 29, 11); drawPolyline(canvas, 3, 21, 3, 29, 11, 29); drawPolyline(canvas, 21, 29, 29, 29, 29, 21); break;
            case "briefcase": canvas.drawRoundRect(3, 10, 29, 28, 3, 3, paint); canvas.drawRoundRect(11, 4, 21, 10, 2, 2, paint); drawPolyline(canvas, 3, 17, 14, 19, 18, 19, 29, 17); drawPolyline(canvas, 14, 17, 14, 22, 18, 22, 18, 17); break;
            case "mail": canvas.drawRoundRect(4, 7, 28, 25, 3, 3, paint); drawPolyline(canvas, 5, 9, 16, 17, 27, 9); break;
            // The circle plus the tail polyline forms a bubble. The arc from 190° sweeping 250°
            // draws the hook of the question mark, and the point at (16, 25) is its dot.
            case "help": canvas.drawCircle(16, 15, 13, paint); drawPolyline(canvas, 5, 25, 4, 31, 12, 27); canvas.drawArc(11, 7, 21, 17, 190, 250, false, paint); drawPolyline(canvas, 16, 16, 16, 20); canvas.drawPoint(16, 25, paint); break;
            case "phone": drawPolyline(canvas, 8, 3, 3, 7, 4, 15, 10, 23, 19, 29, 25, 29, 29, 24, 22, 18, 18, 21, 11, 14, 14, 10, 8, 3); break;
            case "copy": canvas.drawRoundRect(10, 3, 28, 23, 3, 3, paint); canvas.drawRoundRect(3, 10, 21, 30, 3, 3, paint); break;
            case "edit": drawPolyline(canvas, 5, 22, 23, 4, 29, 10, 11, 28, 4, 29, 5, 22); drawPolyline(canvas, 20, 7, 26, 13); break;
            case "robot": canvas.drawRoundRect(3, 11, 29, 28, 7, 7, paint); canvas.drawCircle(16, 4, 2, paint); drawPolyline(canvas, 16, 6, 16, 11); canvas.drawCircle(10, 19, 1, paint); canvas.drawCircle(22, 19, 1, paint); break;
            case "filter": drawPolyline(canvas, 3, 4, 29, 4, 20, 15, 20, 29, 12, 25, 12, 15, 3, 4); break;
            // Two concentric partial rims leave the same 75° gap, from 300° to 15°. The polyline
            // adds an arrow reaching through that gap toward the centre.
            case "gameTarget": canvas.drawArc(3, 5, 27, 29, 15, 285, false, paint); canvas.drawArc(8, 10, 22, 24, 15, 285, false, paint); drawPolyline(canvas, 14, 17, 27, 4, 27, 10, 31, 10, 23, 18, 20, 18); break;
            case "gameRulesInfo": canvas.drawCircle(16, 16, 13, paint); canvas.drawPoint(16, 9, paint); drawPolyline(canvas, 16, 14, 16, 23); break;
            case "requestCheck": drawPolyline(canvas, 4, 16, 12, 24, 28, 7); break;
            // Fixed colors replace the base color here: a filled disc, then a white check at a
            // 3-unit stroke width.
            case "verifiedGold": paint.setColor(0xFFFFBD08); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(16, 16, 14, paint); paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.WHITE); paint.setStrokeWidth(3f); drawPolyline(canvas, 9, 16, 14, 21, 23, 11); break;
            // A 312° sweep starting at 10° leaves a 48° opening in the upper right. The check
            // mark's long stroke reaches into that opening at (28, 6).
            case "gameConfirm": canvas.drawArc(3, 3, 29, 29, 10, 312, false, paint); drawPolyline(canvas, 9, 16, 14, 21, 28, 6); break;
            case "requestClock": canvas.drawCircle(16, 16, 13, paint); drawPolyline(canvas, 16, 7, 16, 16, 23, 21); break;
            case "requestInbox": drawPolyline(canvas, 7, 3, 25, 3, 30, 16, 30, 28, 2, 28, 2, 16, 7, 3); drawPolyline(canvas, 9, 15, 14, 20, 24, 10); break;
            case "handshake": drawPolyline(canvas, 2, 15, 7, 5, 13, 7, 18, 5, 24, 7, 30, 17, 25, 22, 21, 26, 17, 29, 6, 21, 2, 15); drawPolyline(canvas, 13, 7, 9, 13, 12, 16, 18, 11, 25, 19, 22, 23, 18, 20); drawPolyline(canvas, 21, 26, 15, 22); drawPolyline(canvas, 17, 29, 12, 25); break;
            case "announcement": drawPolyline(canvas, 4, 12, 12, 12, 26, 5, 26, 27, 12, 20, 4, 20, 4, 12); drawPolyline(canvas, 12, 12, 12, 20, 15, 29, 9, 29, 7, 20); drawPolyline(canvas, 30, 11, 30, 21); break;
            // The shackle is the upper half of a 12x20 oval above the body. The short vertical
            // stroke is the keyhole.
            case "padlock": canvas.drawRoundRect(6, 13, 26, 30, 3, 3, paint); canvas.drawArc(10, 2, 22, 22, 180, 180, false, paint); drawPolyline(canvas, 16, 20, 16, 25); break;
            case "back": drawPolyline(canvas, 21, 4, 9, 16, 21, 28); break;
            // The two corner polylines at the left and right edges act as arrow-like marks beside
            // the camera body.
            case "cameraFlip": canvas.drawRoundRect(5, 9, 27, 26, 3, 3, paint); canvas.drawCircle(16, 17, 5, paint); drawPolyline(canvas, 10, 9, 13, 5, 21, 5, 24, 9); drawPolyline(canvas, 2, 14, 2, 7, 7, 7); drawPolyline(canvas, 30, 21, 30, 28, 25, 28); break;
            case "liveSection":
                // A filled rounded rectangle is drawn in the base color first, and then a white
                // triangle is painted over it.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(1, 3, 31, 29, 5, 5, paint);
                paint.setColor(Color.WHITE);
                Path liveTriangle = new Path();
                liveTriangle.moveTo(12, 9);
                liveTriangle.lineTo(23, 16);
                liveTriangle.lineTo(12, 23);
                liveTriangle.close();
                canvas.drawPath(liveTriangle, paint);
                break;
            case "gamepad":
                canvas.drawRoundRect(2, 8, 30, 24, 7, 7, paint);
                drawPolyline(canvas, 6, 16, 14, 16); drawPolyline(canvas, 10, 12, 10, 20);
                canvas.drawCircle(22, 14, 1, paint); canvas.drawCircle(25, 18, 1, paint);
                break;
            case "gamepadFilled":
                // The body is filled in the base color. The cross and the two dots are then drawn
                // in a fixed lighter color on top, so this order must be kept.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(2, 7, 30, 25, 7, 7, paint);
                paint.setColor(0xFFD7EBDF);
                paint.setStyle(Paint.Style.STROKE);
                drawPolyline(canvas, 6, 16, 14, 16); drawPolyline(canvas, 10, 12, 10, 20);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(22, 14, 1.4f, paint); canvas.drawCircle(25, 18, 1.4f, paint);
                break;
            case "palette":
                Path paletteOuter = new Path();
                paletteOuter.moveTo(16, 3);
                paletteOuter.cubicTo(8, 3, 3, 9, 3, 16);
                paletteOuter.cubicTo(3, 24, 9, 29, 16, 29);
                paletteOuter.cubicTo(21, 29, 21, 26, 18, 24);
                paletteOuter.cubicTo(16, 22, 18, 19, 21, 19);
                paletteOuter.lineTo(25, 19);
                // The outline closes back to the top point (16, 3). The notch at the lower right
                // comes from the two middle cubics and the line to (25, 19).
                paletteOuter.cubicTo(32, 19, 29, 3, 16, 3);
                paletteOuter.close();
                canvas.drawPath(paletteOuter, paint);
                canvas.drawCircle(10, 11, 1.4f, paint); canvas.drawCircle(17, 8, 1.4f, paint); canvas.drawCircle(23, 12, 1.4f, paint); canvas.drawCircle(8, 18, 1.4f, paint);
                break;
            // The outline doubles back through (29, 16) to form the centre fold line, then returns
            // to its start at (4, 3).
            case "send": drawPolyline(canvas, 4, 3, 29, 16, 4, 29, 9, 17, 29, 16, 9, 15, 4, 3); break;
            case "text":
                drawPolyline(canvas, 6, 8, 26, 8); drawPolyline(canvas, 6, 16, 23, 16); drawPolyline(canvas, 6, 24, 17, 24); break;
            case "folder": drawPolyline(canvas, 2, 8, 2, 4, 13, 4, 17, 9, 29, 9, 29, 27, 2, 27, 2, 8); break;
            case "file": drawPolyline(canvas, 8, 3, 20, 3, 27, 10, 27, 29, 6, 29, 6, 3, 8, 3); drawPolyline(canvas, 19, 3, 19, 11, 27, 11); drawPolyline(canvas, 11, 17, 22, 17); drawPolyline(canvas, 11, 23, 20, 23); break;
            case "trash": drawPolyline(canvas, 5, 8, 27, 8); drawPolyline(canvas, 12, 8, 12, 3, 20, 3, 20, 8); drawPolyline(canvas, 8, 8, 10, 29, 22, 29, 24, 8); drawPolyline(canvas, 14, 13, 14, 24); drawPolyline(canvas, 18, 13, 18, 24); break;
            case "pin":
                drawPolyline(canvas, 11, 4, 25, 4, 22, 10, 22, 17, 27, 22, 7, 22, 12, 17, 12, 10, 11, 4); drawPolyline(canvas, 17, 22, 17, 31); break;
            case "torch": drawPolyline(canvas, 9, 3, 23, 3, 23, 10, 20, 16, 20, 29, 12, 29, 12, 16, 9, 10, 9, 3); drawPolyline(canvas, 9, 9, 23, 9); canvas.drawCircle(16, 18, 1, paint); break;
            case "layers": drawPolyline(canvas, 16, 2, 30, 10, 16, 18, 2, 10, 16, 2); drawPolyline(canvas, 3, 17, 16, 25, 29, 17); drawPolyline(canvas, 3, 24, 16, 31, 29, 24); break;
            case "clipboard": canvas.drawRoundRect(6, 5, 26, 30, 2, 2, paint); canvas.drawRoundRect(12, 2, 20, 8, 2, 2, paint); drawPolyline(canvas, 11, 15, 21, 15); drawPolyline(canvas, 11, 21, 21, 21); break;
            case "home": drawPolyline(canvas, 3, 15, 16, 3, 29, 15); drawPolyline(canvas, 6, 13, 6, 29, 13, 29, 13, 20, 19, 20, 19, 29, 26, 29, 26, 13); break;
            case "mobile": canvas.drawRoundRect(8, 2, 24, 30, 2, 2, paint); drawPolyline(canvas, 13, 5, 19, 5); canvas.drawCircle(16, 26, 1, paint); break;
            case "keyboardCircle":
                canvas.drawCircle(16, 16, 14, paint);
                canvas.drawRoundRect(7, 10, 25, 22, 2, 2, paint);
                // Two rows of four dots are drawn at x 10, 14, 18, 22 and y 13, 16. The polyline
                // at y 19 adds the space bar.
                for (int row = 0; row < 2; row++) {
                    for (int column = 0; column < 4; column++) {
                        canvas.drawPoint(column * 4 + 10, row * 3 + 13, paint);
                    }
                }
                drawPolyline(canvas, 11, 19, 21, 19);
                break;
            case "oilDrop":
                Path dropPath = new Path();
                dropPath.moveTo(16, 1);
                dropPath.cubicTo(14, 10, 5, 14, 5, 22);
                dropPath.cubicTo(5, 35, 28, 35, 28, 21);
                // The drop is filled in the base color first, and a white stroke is drawn inside
                // as a highlight. The highlight also leaves the color changed until the next draw.
                dropPath.cubicTo(28, 13, 20, 9, 16, 1);
                dropPath.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(dropPath, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                drawPolyline(canvas, 11, 18, 10, 24, 14, 27);
                break;
            case "search": canvas.drawCircle(13, 13, 9, paint); drawPolyline(canvas, 20, 20, 28, 28); break;
            case "target": canvas.drawCircle(15, 17, 12, paint); canvas.drawCircle(15, 17, 7, paint); drawPolyline(canvas, 15, 17, 28, 4, 28, 10); break;
            case "tag": drawPolyline(canvas, 3, 17, 16, 4, 28, 4, 28, 16, 15, 29, 3, 17); canvas.drawCircle(22, 10, 2, paint); break;
            case "font":
                paint.setStyle(Paint.Style.FILL);
                // The text size is in grid units, so it scales with the icon. It is not reset at
                // the top of `onDraw`, but only text drawing reads it, and this branch sets it
                // every time. The y value of 25 is the text baseline.
                paint.setTextSize(25f);
                canvas.drawText("Aa", 1, 25, paint);
                break;
            case "smile": canvas.drawCircle(16, 16, 13, paint); canvas.drawCircle(11, 11, 1, paint); canvas.drawCircle(21, 11, 1, paint); canvas.drawArc(9, 12, 23, 25, 20, 140, false, paint); break;
            case "video": canvas.drawRoundRect(2, 7, 22, 26, 3, 3, paint); drawPolyline(canvas, 22, 12, 30, 8, 30, 25, 22, 21); break;
            case "flask": drawPolyline(canvas, 12, 3, 20, 3); drawPolyline(canvas, 13, 3, 13, 14, 4, 28, 4, 29, 28, 29, 28, 28, 19, 14, 19, 3); drawPolyline(canvas, 9, 22, 23, 22); canvas.drawCircle(15, 18, 1, paint); canvas.drawPoint(20, 26, paint); break;
            // The bubble is an open arc with a gap at the lower right, where the small lock body
            // and its half-arc shackle sit.
            case "chatlock": canvas.drawArc(3, 3, 25, 25, 70, 295, false, paint); drawPolyline(canvas, 6, 22, 3, 28, 12, 25); canvas.drawRoundRect(19, 18, 30, 29, 2, 2, paint); canvas.drawArc(21, 11, 28, 23, 180, 180, false, paint); break;
            case "goldBars":
                // This is the only branch that draws everything in fixed colors. The base `color`
                // is never used here.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFB719);
                canvas.drawRoundRect(10, 3, 23, 12, 2, 2, paint);
                canvas.drawRoundRect(1, 17, 14, 27, 2, 2, paint);
                canvas.drawRoundRect(18, 17, 31, 27, 2, 2, paint);
                paint.setColor(0xFFFFDF78);
                paint.setStyle(Paint.Style.STROKE);
                drawPolyline(canvas, 12, 5, 20, 5);
                drawPolyline(canvas, 4, 19, 11, 19);
                drawPolyline(canvas, 21, 19, 28, 19);
                break;
        }
        // This undoes the translate and scale from the `save` above, so the canvas returns to its
        // earlier state for whatever draws after this view.
        canvas.restore();
    }
}

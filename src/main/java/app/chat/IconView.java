/*
 * Draws one of three vector shapes chosen by the constructor: a gradient streak (kind 0), a filled
 * wave (kind 1), or a small stroked icon picked by a text label (kind 2). For kinds 0 and 1, data
 * holds a reusable Path that is rebuilt from the current width and height on every draw, so the
 * shape follows resizing. For kind 2, data holds the label, and the icon is drawn on a 24 by 24
 * grid scaled to the view. All drawing uses the one paint set up at construction.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class IconView extends View {
    /**
     * Is 0 for the streak, 1 for the wave and 2 for the label icon; onDraw treats any value other
     * than 1 or 2 as the streak.
     */
    public final int kind;
    public final Paint paint;
    /**
     * Holds a Path for kinds 0 and 1 and the label String for kind 2; onDraw casts it according to
     * kind.
     */
    public final Object data;

    /**
     * Creates a view that draws a fading gradient streak.
     */
    public IconView(Context context) {
        super(context);
        kind = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        data = new Path();
    }

    /**
     * Creates a view that draws a filled wave.
     */
    public IconView(NativeChatActivity app) {
        super(app);
        kind = 1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        data = new Path();
    }

    /**
     * Creates a lightweight message-context icon.
     */
    public IconView(NativeChatActivity app, String label) {
        super(app);
        kind = 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        data = label;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Draws the gradient streak, the wave or the action icon, depending on the kind.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        switch (kind) {
            case 2 -> {
                canvas.save();
                // Maps icon coordinates 0..24 onto the view. On a 48-pixel view the scale is 2, so
                // point (12, 2) lands at (24, 4) and the 1.5 stroke becomes 3 pixels. save and
                // restore keep this scale from affecting later drawing.
                canvas.scale(getWidth() / 24f, getHeight() / 24f);
                String label = (String) data;
                // Labels are matched exactly; "复制" and "复制文字" share one icon, and any label not
                // listed falls to the default pair of polylines.
                switch (label) {
                    case "多选" -> {
                        canvas.drawRoundRect(3, 3, 21, 21, 2, 2, paint);
                        drawPolyline(canvas, 6, 12, 10, 16, 18, 8);
                    }
                    case "复制", "复制文字" -> {
                        canvas.drawRoundRect(3, 7, 17, 21, 2, 2, paint);
                        drawPolyline(canvas, 8, 7, 8, 3, 21, 3, 21, 16, 17, 16);
                    }
                    case "转发" -> drawPolyline(canvas, 4, 20, 7, 12, 14, 8, 14, 3, 22, 10, 14, 17, 14, 12, 8, 14, 4, 20);
                    case "转文字" -> {
                        canvas.drawRoundRect(2, 3, 22, 19, 3, 3, paint);
                        drawPolyline(canvas, 6, 8, 18, 8);
                        drawPolyline(canvas, 6, 13, 14, 13);
                        drawPolyline(canvas, 6, 19, 6, 23, 10, 19);
                    }
                    case "引用" -> {
                        drawPolyline(canvas, 9, 4, 5, 9, 4, 16, 9, 16, 9, 11, 5, 11);
                        drawPolyline(canvas, 20, 4, 16, 9, 15, 16, 20, 16, 20, 11, 16, 11);
                    }
                    case "收藏" -> drawPolyline(canvas, 12, 2, 15, 8, 22, 9, 17, 14, 18, 22, 12, 18, 5, 22, 6, 14, 1, 9, 9, 8, 12, 2);
                    case "删除" -> {
                        drawPolyline(canvas, 3, 6, 21, 6);
                        drawPolyline(canvas, 8, 6, 8, 3, 16, 3, 16, 6);
                        drawPolyline(canvas, 5, 6, 6, 21, 18, 21, 19, 6);
                        drawPolyline(canvas, 10, 10, 10, 17);
                        drawPolyline(canvas, 14, 10, 14, 17);
                    }
                    default -> {
                        drawPolyline(canvas, 9, 3, 3, 9, 9, 15);
                        drawPolyline(canvas, 3, 9, 14, 9, 20, 13, 20, 19, 14, 22);
                    }
                }
                canvas.restore();
            }
            case 1 -> {
                float width = getWidth();
                float height = getHeight();
                Path wave = (Path) data;
                // reset discards the previous frame's segments so the path does not grow with each
                // redraw.
                wave.reset();
                wave.moveTo(0f, 0f);
                wave.lineTo(width, 0f);
                // The top edge spans the full width, then two curves sweep back along the lower
                // edge to x = 0 at 62% of the height before close joins the start.
                wave.cubicTo(width * 0.76f, height * 0.05f, width * 0.63f, height * 1.08f, width * 0.32f, height * 0.81f);
                wave.cubicTo(width * 0.15f, height * 0.70f, width * 0.06f, height * 0.48f, 0f, height * 0.62f);
                wave.close();
                paint.setColor(0xffe5eddc);
                canvas.drawPath(wave, paint);
            }
            default -> {
                float width = getWidth();
                float height = getHeight();
                // The gradient depends on the current size, so it is rebuilt on every draw; it
                // fades from translucent to fully transparent along a slanted line from the top to
                // the bottom.
                Shader shader = new LinearGradient(width * 0.55f, 0f, width * 0.75f, height, 0x9984dfc5, 0x00d2f5eb, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                Path energy = (Path) data;
                energy.reset();
                // The streak starts at 63% of the width on the top edge, curves down to 24% at the
                // bottom, steps right to 47%, then curves back up to 80% at the top.
                energy.moveTo(width * 0.63f, 0f);
                energy.cubicTo(width * 0.54f, height * 0.48f, width * 0.49f, height * 0.78f, width * 0.24f, height);
                energy.lineTo(width * 0.47f, height);
                energy.cubicTo(width * 0.64f, height * 0.72f, width * 0.66f, height * 0.32f, width * 0.80f, 0f);
                energy.close();
                canvas.drawPath(energy, paint);
            }
        }
    }

    /**
     * Strokes a polyline through the given x, y pairs.
     */
    public void drawPolyline(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        // Expects an even number of values, at least two: values are read as x, y pairs, and each
        // pair after the first adds one straight segment, so n pairs draw n − 1 segments.
        for (int index = 2; index < points.length; index += 2) path.lineTo(points[index], points[index + 1]);
        canvas.drawPath(path, paint);
    }
}

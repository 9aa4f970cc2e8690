/*
 * Custom view with two drawing modes chosen by the constructor. In mode 0 it dims everything
 * outside the barcode view's framing rectangle and draws round-capped corner brackets. While
 * scanning is true it also draws a line sweeping down the frame, which keeps the view redrawing.
 * In mode 1 the host field holds a Path, and the view fills a curved wave shape with a vertical
 * gradient whose top colour depends on the scanning flag.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.QingScanActivity;

// Mode 0 draws the scanner overlay, mode 1 draws the wave background.
public final class ScanOverlayView extends View {
    public final int mode;
    public final Object host;
    public final Paint paint;
    public boolean scanning;

    public ScanOverlayView(QingScanActivity qingScanActivity) {
        super(qingScanActivity);
        this.mode = 0;
        this.host = qingScanActivity;
        this.paint = new Paint(3);
        setImportantForAccessibility(2);
    }

    public ScanOverlayView(NativeChatActivity nativeChatActivity, boolean playing) {
        super(nativeChatActivity);
        this.mode = 1;
        // In mode 1 scanning holds the playing flag, which only picks the gradient's top colour.
        this.scanning = playing;
        this.paint = new Paint(1);
        // host holds a reusable Path in this mode, so onDraw must cast it according to mode.
        this.host = new Path();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0:
                super.onDraw(canvas);
                QingScanActivity qingScanActivity = (QingScanActivity) this.host;
                Rect framingRect = qingScanActivity.barcodeView.getFramingRect();
                if (framingRect == null) {
                    // When the scanner has no framing rect yet, a centred square 70% of the view
                    // width is used. A 1000 by 2000 view gives a 700 square from (150, 650) to
                    // (850, 1350).
                    int width = (int) (((float) getWidth()) * 0.7f);
                    framingRect = new Rect((getWidth() - width) / 2, (getHeight() - width) / 2, (getWidth() + width) / 2, (getHeight() + width) / 2);
                }
                Paint paint = this.paint;
                paint.setColor(1996488704);
                // Four rectangles cover the areas above, below, left and right of the frame
                // without overlapping, leaving the frame itself undimmed.
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) framingRect.top, paint);
                canvas.drawRect(0.0f, (float) framingRect.bottom, (float) getWidth(), (float) getHeight(), paint);
                canvas.drawRect(0.0f, (float) framingRect.top, (float) framingRect.left, (float) framingRect.bottom, paint);
                canvas.drawRect((float) framingRect.right, (float) framingRect.top, (float) getWidth(), (float) framingRect.bottom, paint);
                paint.setColor(-11409993);
                // The stroke width is set again on every frame because the sweep line below leaves
                // the shared paint at 1 dp.
                paint.setStrokeWidth((float) qingScanActivity.dpToPx(4));
                paint.setStrokeCap(Paint.Cap.ROUND);
                int dpToPx = qingScanActivity.dpToPx(22);
                // Corner brackets pointing inward from each corner of the frame.
                for (int i : new int[]{framingRect.left, framingRect.right}) {
                    for (int i2 : new int[]{framingRect.top, framingRect.bottom}) {
                        float f = (float) i;
                        float f2 = (float) i2;
                        // Each arm runs dpToPx(22) inward from its corner. Horizontal arms go
                        // right from the left edge and left from the right edge; vertical arms go
                        // down from the top and up from the bottom.
                        canvas.drawLine(f, f2, (float) ((i == framingRect.left ? dpToPx : -dpToPx) + i), f2, paint);
                        canvas.drawLine(f, f2, f, (float) (i2 + (i2 == framingRect.top ? dpToPx : -dpToPx)), paint);
                    }
                }
                if (this.scanning) {
                    // The sweep position is the fraction of a 2200 ms cycle taken from
                    // uptimeMillis. An uptime of 3300 gives 1100 / 2200 = 0.5, which puts the line
                    // halfway down the frame; the line jumps back to the top each cycle.
                    float uptimeMillis = ((float) (SystemClock.uptimeMillis() % 2200)) / 2200.0f;
                    float height = ((float) framingRect.top) + (((float) framingRect.height()) * uptimeMillis);
                    paint.setStrokeWidth((float) qingScanActivity.dpToPx(1));
                    // The line is inset 3 dp from each side of the frame and reuses the bracket
                    // colour.
                    canvas.drawLine(framingRect.left + qingScanActivity.dpToPx(3), height, framingRect.right - qingScanActivity.dpToPx(3), height, paint);
                    // The next frame is requested 32 ms later, so the animation lasts only while
                    // scanning stays true.
                    postInvalidateDelayed(32);
                    return;
                }
                return;
            default:
                float width2 = (float) getWidth();
                float height2 = (float) getHeight();
                Path path = (Path) this.host;
                // The path is reset and rebuilt from the current size on every draw, so size
                // changes need no extra handling.
                path.reset();
                path.moveTo(0.0f, 0.83f * height2);
                // Coordinates are fractions of the view size. The second control point, at 1.14 of
                // the height, lies below the view and pulls the curve down before it ends at 0.66
                // of the height. The curve then rises to 0.23 at the right edge.
                path.cubicTo(0.26f * width2, 0.26f * height2, 0.39f * width2, height2 * 1.14f, 0.69f * width2, height2 * 0.66f);
                path.quadTo(0.92f * width2, 0.29f * height2, width2, 0.23f * height2);
                path.lineTo(width2, height2);
                path.lineTo(0.0f, height2);
                path.close();
                // The gradient runs from 30% of the height to the bottom, fading from the
                // flag-chosen colour to -1. CLAMP keeps the top colour above that start.
                LinearGradient linearGradient = new LinearGradient(0.0f, height2 * 0.3f, 0.0f, height2, this.scanning ? -2493469 : -9765, -1, Shader.TileMode.CLAMP);
                Paint paint2 = this.paint;
                paint2.setShader(linearGradient);
                canvas.drawPath(path, paint2);
                // The shader is removed after drawing so the shared paint carries no gradient into
                // the next frame.
                paint2.setShader(null);
                return;
        }
    }
}

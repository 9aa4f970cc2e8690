/*
 * Drawable that fills a wave-shaped region with a diagonal gradient scaled to its bounds. The
 * reversed flag picks both the colour pair and the shape. Reversed fills the bottom under a wavy
 * edge. The other shape fills the top, and its lower edge drops from 45% of the height at the left
 * to 88% at the right.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class WaveDrawable extends Drawable {
    public final boolean reversed;
    /**
     * Paint flag 1 is ANTI_ALIAS_FLAG. The paint and path are reused across draws, and the path is
     * reset each time.
     */
    public final Paint paint = new Paint(1);
    public final Path path = new Path();

    public WaveDrawable(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    public final void draw(Canvas destination) {
        int topColor;
        float width = getBounds().width();
        float height = getBounds().height();
        // Empty or inverted bounds skip drawing entirely.
        if (width <= 0f || height <= 0f) return;
        LinearGradient gradient;
        if (this.reversed) {
            topColor = 0xFFD5EBD5;
        } else {
            topColor = 0xFFF5FAF6;
        }

        int bottomColor;
        if (this.reversed) {
            // The reversed bottom colour has zero alpha, so the reversed gradient fades to
            // transparent.
            bottomColor = 0x00EAF4E7;
        } else {
            bottomColor = 0xFFD1EEE4;
        }

        // The gradient runs corner to corner in local coordinates, and CLAMP holds the end colours
        // beyond the line.
        gradient = new LinearGradient(0, 0, width, height, topColor, bottomColor, Shader.TileMode.CLAMP);

        this.paint.setShader(gradient);
        this.path.reset();
        // Every point is a fraction of the bounds. For example, 400×200 bounds start the reversed
        // curve at (0,136), and the other shape's edge ends at (0,90).
        if (this.reversed) {
            this.path.moveTo(0, height * 0.68f);
            this.path.cubicTo(width * 0.21f, height * 0.24f, width * 0.32f, height * 1.04f, width * 0.58f, height * 0.89f);
            this.path.cubicTo(width * 0.76f, height * 0.80f, width * 0.87f, height * 0.57f, width, height * 0.60f);
            this.path.lineTo(width, height);
            this.path.lineTo(0, height);
        } else {
            this.path.moveTo(0, 0);
            this.path.lineTo(width, 0);
            this.path.lineTo(width, height * 0.88f);
            this.path.cubicTo(width * 0.78f, height * 0.92f, width * 0.55f, height * 0.56f, width * 0.30f, height * 0.50f);
            this.path.lineTo(0, height * 0.45f);
        }
        this.path.close();
        // The path is built at the origin, so the canvas is translated to the bounds' top-left and
        // then restored, leaving the caller's matrix unchanged.
        int saveCount = destination.save();
        destination.translate(getBounds().left, getBounds().top);
        destination.drawPath(this.path, this.paint);
        destination.restoreToCount(saveCount);
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
        this.paint.setColorFilter(filter);
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, which fits the partly transparent fill.
        return -3;
    }
}

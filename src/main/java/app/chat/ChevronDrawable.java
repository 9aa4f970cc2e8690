/*
 * Draws a filled rounded rectangle with a small triangular pointer on one side, shaped like a
 * speech-bubble tail. The pointer is on the left and the fill white by default. When mirrored, the
 * pointer is on the right and the fill is another fixed colour. The single scale factor sizes the
 * inset, the corner radius and the pointer.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ChevronDrawable extends Drawable {
    public final boolean mirrored;
    public final Paint paint;
    public final float scale;

    public ChevronDrawable(boolean mirrored, float scale) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint paint = new Paint(1);
        this.paint = paint;
        this.mirrored = mirrored;
        this.scale = scale;
        paint.setColor(mirrored ? -3675715 : -1);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float f = this.scale;
        float f2 = 5.0f * f;
        float f3 = 11.0f * f;
        // The rectangle is inset by 5*scale on the pointer side, leaving room for the triangle
        // there.
        float f4 = bounds.left + (this.mirrored ? 0.0f : f2);
        float f5 = bounds.top;
        float f6 = bounds.right - (this.mirrored ? f2 : 0.0f);
        float f7 = bounds.bottom;
        Paint paint = this.paint;
        canvas.drawRoundRect(f4, f5, f6, f7, f3, f3, paint);
        Path path = new Path();
        // The pointer is centred 17*scale below the top and spans 10*scale vertically, and its tip
        // touches the bounds edge. With scale 2, the tip sits 34 px down and the base runs from 24
        // to 44 px.
        float f8 = bounds.top + (17.0f * f);
        float f9 = this.mirrored ? bounds.right - f2 : bounds.left + f2;
        path.moveTo(f9, f8 - (5.0f * f));
        path.lineTo(this.mirrored ? bounds.right : bounds.left, f8);
        path.lineTo(f9, f8 + (5.0f * f));
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    @Override
    public final void setAlpha(int i) {
        this.paint.setAlpha(i);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}

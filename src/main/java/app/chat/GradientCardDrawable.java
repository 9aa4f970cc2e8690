/*
 * Paints a card in local coordinates from the drawable's bounds. The steps are a diagonal gradient
 * fill, three translucent wave shapes stacked in the lower-right area, and a 1-pixel rounded
 * border. The light and dark palettes are picked once from the constructor flag.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded card with a gradient fill, three wave overlays and a thin border. */
public final class GradientCardDrawable extends Drawable {
    public final boolean dark; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public GradientCardDrawable(boolean dark) { this.dark = dark; }
    @Override public void draw(Canvas canvas) {
        // Translating by the bounds origin lets every shape below use 0..w and 0..h. The matching
        // restore() at the end undoes both the translation and the clip.
        Rect b = getBounds(); canvas.save(); canvas.translate(b.left, b.top);
        float w = b.width(), h = b.height();
        // With zero-sized bounds there is nothing to paint, but restore() must still run to
        // balance the save().
        if (w == 0 || h == 0) { canvas.restore(); return; }
        // Clipping to the same 15-pixel rounded rectangle as the border keeps the fill and the
        // waves inside the corners.
        Path clip = new Path(); clip.addRoundRect(0, 0, w, h, 15, 15, Path.Direction.CW); canvas.clipPath(clip);
        paint.setShader(new LinearGradient(0, 0, w, h, 0xffffffff, dark ? 0xfff8efdf : 0xfff0f8f1, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, w, h, paint);
        for (int i = 0; i < 3; i++) {
            Path wave = new Path(); wave.moveTo(w * .54f, h);
            // Each pass moves the curve's control and end points slightly. The end point on the
            // right edge falls at h*0.80 for i=0, h*0.80+6 for i=1 and h*0.80+12 for i=2, so the
            // three translucent layers overlap instead of coinciding.
            wave.cubicTo(w * .70f, h * .81f + i * 2f, w * .77f, h * .98f - i, w, h * .80f + i * 6f);
            wave.lineTo(w, h); wave.close();
            paint.setShader(new LinearGradient(w * .5f, h, w, h * .82f, 0x00ffffff, dark ? 0x60f3bd62 : 0x5993d8a8, Shader.TileMode.CLAMP)); canvas.drawPath(wave, paint);
        }
        // A 0.5 inset puts the 1-pixel stroke inside the bounds. The paint is reset to FILL with
        // no shader because the same Paint is reused on the next draw.
        paint.setShader(null); paint.setColor(dark ? 0xFFEDDDBE : 0xFFD0E9D5); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); canvas.drawRoundRect(.5f, .5f, w - .5f, h - .5f, 15, 15, paint); paint.setStyle(Paint.Style.FILL); canvas.restore();
    }
    /**
     * Alpha and colour filters are ignored; the card always reports itself as translucent.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

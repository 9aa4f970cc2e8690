/*
 * Draws a filled dot with curved strokes to its right in a 24-unit square scaled to the bounds,
 * optionally mirrored. The number of strokes comes from the drawable level.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class VolumeWaveDrawable extends Drawable {
	/**
	 * Shared by every draw; setAlpha and setColorFilter change this paint, so they affect all
	 * later draws.
	 */
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public final boolean mirrored;

	public VolumeWaveDrawable(boolean recorder) {
		this.mirrored = recorder;
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		// draws in a 24x24 viewport scaled to the bounds
		canvas.translate(getBounds().left, getBounds().top);
		canvas.scale(getBounds().width() / 24.0f, getBounds().height() / 24.0f);
		if (this.mirrored) {
			// Translating and then flipping maps x to 24 - x, so the figure mirrors inside the
			// same box.
			canvas.translate(24.0f, 0.0f);
			canvas.scale(-1.0f, 1.0f);
		}

		// setColor also replaces alpha, so the alpha set through setAlpha is saved and applied
		// again.
		int alpha = this.paint.getAlpha();
		this.paint.setColor(-15386578);
		this.paint.setAlpha(alpha);
		this.paint.setStrokeWidth(1.8f);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(5.0f, 12.0f, 2.0f, this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		// level 0 shows two arcs, otherwise level - 1 arcs
		int arcs = getLevel() == 0 ? 2 : getLevel() - 1;
		// Arc i starts at x 9 + 5i and spans y 6 - 3i to 18 + 3i; for example, arc 1 runs from
		// (14, 3) to (14, 21), bending toward control point (19, 12).
		for (int i = 0; i < arcs; ++i) {
			float startX = 9 + 5 * i;
			Path curve = new Path();
			curve.moveTo(startX, 6 - 3 * i);
			curve.quadTo(startX + 5.0f, 12.0f, startX, 18 + 3 * i);
			canvas.drawPath(curve, this.paint);
		}
		canvas.restore();
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final boolean onLevelChange(int i) {
		// Returning true after invalidating redraws on every level change, so the arc count
		// updates.
		invalidateSelf();
		return true;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}
}

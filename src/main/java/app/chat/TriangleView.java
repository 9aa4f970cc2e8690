/*
 * Draws a filled triangle across the view's full bounds: kind 0 points down in a dark color, and
 * any other kind points up in opaque white. The path is rebuilt from getWidth and getHeight on
 * every draw, so it follows size changes.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class TriangleView extends View {
  public final int kind;

  public TriangleView(Context context, int kind) {
    super(context);
    this.kind = kind;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    switch (kind) {
      case 0: {
        // Downward-pointing triangle
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
                                Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFF292E2B);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        // The apex is at the bottom center; for example, a 20x10 view gives the corners (0,0),
        // (20,0) and (10,10).
        path.lineTo(getWidth() / 2.0f, getHeight());
        path.close();
        canvas.drawPath(path, paint);
        break;
      }
      default: {
        // Upward-pointing triangle
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        Path path = new Path();
        path.moveTo(0, getHeight());
        path.lineTo(getWidth() / 2.0f, 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
        break;
      }
    }
  }
}

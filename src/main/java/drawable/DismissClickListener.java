package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Background of the signed-out screens (the welcome page and the login form): fills its bounds
 * with the same pale colour NativeChatActivity gives its root before the welcome page shows.
 */
public final class DismissClickListener extends Drawable {
    public final Paint paint = new Paint();

    public DismissClickListener() {
        paint.setColor(-328455);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE.
        return -1;
    }
}

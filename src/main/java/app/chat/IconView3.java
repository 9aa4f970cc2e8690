/*
 * Draws a small white line icon picked by name on a 24 by 24 unit grid that onDraw scales to the
 * view's size. Each draw maps iconName to a shape index, then strokes or fills paths, dots or bars
 * for that index. A name outside the four known ones falls through to four corner brackets. Paint
 * style is reset to stroke at the top of every draw, so a fill set by an earlier draw does not
 * carry over.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class IconView3 extends View {
    public String iconName;
    public final Paint paint;

    public IconView3(NativeChatActivity activity, String iconName) {
        super(activity);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the edges of the scaled strokes.
        this.paint = new Paint(1);
        this.iconName = iconName;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Each axis gets its own factor from grid units to pixels. A 48 by 36 pixel view gives 2.0
        // and 1.5, so the grid centre (12,12) lands at (24,18), and a non-square view stretches
        // the icon.
        float width = getWidth() / 24.0F;
        canvas.scale(width, getHeight() / 24.0F);
        Paint paint = this.paint;
        int shape = -1;
        paint.setColor(-1);
        paint.setStrokeWidth(1.7F);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        String name = this.iconName;
        // iconName must not be null, because a String switch dereferences it.
        switch (name) {
            case "back":
                shape = 0;
                break;
            case "more":
                shape = 1;
                break;
            case "play":
                shape = 2;
                break;
            case "pause":
                shape = 3;
                break;
            default:
                break;
        }
        switch (shape) {
            case 0:
                path.moveTo(15.0f, 4.0f);
                path.lineTo(7.0f, 12.0f);
                path.lineTo(15.0f, 20.0f);
                canvas.drawPath(path, paint);
                break;
            case 1:
                paint.setStyle(Paint.Style.FILL);
                // The steps 5, 12 and 19 give three filled dots along the middle row, and the next
                // step, 26, ends the loop.
                for (int i8 = 5; i8 <= 19; i8 += 7) {
                    canvas.drawCircle(i8, 12.0f, 1.5f, paint);
                }
                break;
            case 2:
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(7.0f, 4.0f);
                path.lineTo(20.0f, 12.0f);
                path.lineTo(7.0f, 20.0f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case 3:
                canvas.drawLine(8.0f, 5.0f, 8.0f, 19.0f, paint);
                canvas.drawLine(16.0f, 5.0f, 16.0f, 19.0f, paint);
                break;
            default:
                // Corner brackets of a frame
                int[] iArr = {3, 21};
                for (int i9 = 0; i9 < 2; i9++) {
                    int i10 = iArr[i9];
                    int[] iArr2 = {3, 21};
                    for (int i11 = 0; i11 < 2; i11++) {
                        int i12 = iArr2[i11];
                        float f = i10;
                        float f2 = i12;
                        // For each corner (x,y) with x and y in {3,21}, both arms run 5 units
                        // toward the centre. For example, (3,3) gets lines to (8,3) and (3,8), and
                        // (21,21) gets lines to (16,21) and (21,16).
                        canvas.drawLine(f, f2, f + (i10 == 3 ? 5 : -5), f2, paint);
                        canvas.drawLine(f, f2, f, i12 + (i12 == 3 ? 5 : -5), paint);
                    }
                }
                break;
        }
        // Undoes the scale from save, so the grid factor does not leak into anything drawn after
        // this view.
        canvas.restore();
    }
}

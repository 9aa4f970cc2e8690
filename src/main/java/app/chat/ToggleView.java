/*
 * Draws a 13 dp tall horizontal bar filled up to a given fraction, with a ringed round knob at the
 * fill end. The enabled flag picks one of two color pairs for the fill and the knob. All sizes
 * come from the host GameRecordsView's dp conversion, and the width is whatever the parent offers.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ToggleView extends View {
    public final GameRecordsView host;
    public final boolean enabled;
    public final float fraction;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ToggleView(GameRecordsView view, NativeChatActivity context, float fraction, boolean enabled) {
        super(context);
        this.host = view;
        this.fraction = fraction;
        this.enabled = enabled;
        setLayoutParams(new LinearLayout.LayoutParams(-1, view.dp(13)));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        GameRecordsView view = this.host;
        float pad = (float) view.dp(3);
        float right = ((float) getWidth()) - pad;
        float center = ((float) getHeight()) / 2.0f;
        float radius = (float) view.dp(3);
        // The knob x maps fraction across the track between the 3 dp insets. For example, width
        // 300 px with a 9 px pad gives right 291, and fraction 0.5 gives 9 + 282 * 0.5 = 150.
        // Values outside 0 to 1 place the knob beyond the track ends.
        float knobX = ((right - pad) * this.fraction) + pad;
        Paint paint = this.paint;
        paint.setColor(-2367526);
        canvas.drawRoundRect(pad, center - radius, right, center + radius, radius, radius, paint);
        paint.setColor(this.enabled ? -15882157 : -1690056);
        canvas.drawRoundRect(pad, center - radius, knobX, center + radius, radius, radius, paint);
        paint.setColor(-1);
        // A white disc 2 dp larger than the colored inner circle gives the knob its ring.
        canvas.drawCircle(knobX, center, radius + ((float) view.dp(2)), paint);
        paint.setColor(this.enabled ? -14303113 : -40865);
        canvas.drawCircle(knobX, center, radius, paint);
    }

    @Override
    public final void onMeasure(int i, int i2) {
        // The height is always 13 dp whatever the height spec says, matching the layout params set
        // in the constructor.
        setMeasuredDimension(View.MeasureSpec.getSize(i), this.host.dp(13));
    }
}

/*
 * Draws two kinds of custom TextView, chosen by the constructor used. The call-button form paints
 * a colored circle with a vector icon, picked by its kind string, above the label text. The tab
 * form paints a short underline under its text. Both read isSelected on every draw, so the
 * selected state changes the fill color, adds a mute slash or shows the tab indicator.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

import cn.cyvenor.qingchat.CallActivity;

public final class IconTextView extends TextView {
    /**
     * Holds the kind String in mode 0 or the FriendRequestsPanel in mode 1. onDraw relies on mode
     * to know which, and a mismatch would fail the cast in the tab branch.
     */
    public final Object target;
    public final int mode;
    /**
     * Reused across draws, so each branch sets the style and color it needs before drawing.
     */
    public final Paint paint;

    /**
     * kind must not be null, because onDraw calls equals on it. A kind that matches none of the
     * named icons falls through to the rectangle-and-wedge icon.
     */
    public IconTextView(CallActivity activity, String kind) {
        super(activity);
        this.mode = 0;
        this.paint = new Paint(3);
        this.target = kind;
        setTextColor(-1);
        setTextSize(13.0f);
        setGravity(81);
        setPadding(0, 0, 0, 10);
        setMinHeight(100);
    }

    public IconTextView(FriendRequestsPanel panel, Context context) {
        super(context);
        this.mode = 1;
        this.target = panel;
        this.paint = new Paint(1);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0:
                // Call control button: colored circle with a vector icon picked by kind
                float f;
                float density = getResources().getDisplayMetrics().density;
                // The radius is 34 dp but at most 32% of the width. For example, density 3 and
                // width 200 px give min(102, 64) = 64 px.
                float radius = Math.min(34.0f * density, ((float) getWidth()) * 0.32f);
                Object state = this.target;
                float centerX = ((float) getWidth()) / 2.0f;
                // The circle's top sits 6 dp below the view's top, whatever the view height.
                float centerY = (6.0f * density) + radius;
                Paint icon = this.paint;
                icon.setStyle(Paint.Style.FILL);
                // The colors pass through a float but stay exact, because each is below 2^24 in
                // magnitude. end and answer have fixed fills; every other kind switches fill with
                // the selected state.
                if (state.equals("end")) {
                    f = -1096372.0f;
                } else if (state.equals("answer")) {
                    f = -15684482.0f;
                } else {
                    f = isSelected() ? -11887484.0f : -14132400.0f;
                }
                icon.setColor((int) f);
                canvas.drawCircle(centerX, centerY, radius, icon);
                canvas.save();
                canvas.translate(centerX, centerY);
                // Icon shapes are drawn in units around the origin. The scale is the density,
                // lowered when needed so 24 units fit within the radius. With radius 64 px at
                // density 3 the scale is min(3, 2.67) = 2.67, so the ±15-unit shapes stay inside
                // the circle.
                density = Math.min(density, radius / 24.0f);
                canvas.scale(density, density);
                icon.setColor(-1);
                icon.setStyle(Paint.Style.STROKE);
                // The stroke width is in icon units, so it scales with the canvas.
                icon.setStrokeWidth(2.1f);
                icon.setStrokeCap(Paint.Cap.ROUND);
                icon.setStrokeJoin(Paint.Join.ROUND);
                if (state.equals("mute")) {
                    canvas.drawRoundRect(-4.0f, -13.0f, 4.0f, 5.0f, 4.0f, 4.0f, icon);
                    canvas.drawArc(-9.0f, -9.0f, 9.0f, 10.0f, 0.0f, 180.0f, false, icon);
                    canvas.drawLine(0.0f, 10.0f, 0.0f, 15.0f, icon);
                    canvas.drawLine(-5.0f, 15.0f, 5.0f, 15.0f, icon);
                    // A selected mute button adds a diagonal slash across the shape.
                    if (isSelected()) {
                        canvas.drawLine(-15.0f, -15.0f, 15.0f, 15.0f, icon);
                    }
                } else {
                    if (state.equals("speaker")) {
                        Path speaker = new Path();
                        speaker.moveTo(-13.0f, -5.0f);
                        speaker.lineTo(-7.0f, -5.0f);
                        speaker.lineTo(1.0f, -12.0f);
                        speaker.lineTo(1.0f, 12.0f);
                        speaker.lineTo(-7.0f, 5.0f);
                        speaker.lineTo(-13.0f, 5.0f);
                        speaker.close();
                        canvas.drawPath(speaker, icon);
                        canvas.drawArc(0.0f, -9.0f, 15.0f, 9.0f, -65.0f, 130.0f, false, icon);
                        canvas.drawArc(-1.0f, -14.0f, 23.0f, 14.0f, -65.0f, 130.0f, false, icon);
                    } else if (state.equals("end") || state.equals("answer")) {
                        if (state.equals("answer")) {
                            // answer reuses the end shape, rotated -130 degrees about the circle
                            // center.
                            canvas.rotate(-130.0f);
                        }
                        Path phone = new Path();
                        phone.moveTo(-15.0f, 4.0f);
                        phone.cubicTo(-16.0f, -8.0f, 16.0f, -8.0f, 15.0f, 4.0f);
                        phone.lineTo(9.0f, 6.0f);
                        phone.lineTo(8.0f, 0.0f);
                        phone.quadTo(0.0f, -3.0f, -8.0f, 0.0f);
                        phone.lineTo(-9.0f, 6.0f);
                        phone.close();
                        // The handset is filled rather than stroked; the style goes back to FILL
                        // at the start of the next draw.
                        icon.setStyle(Paint.Style.FILL);
                        canvas.drawPath(phone, icon);
                    } else {
                        canvas.drawRoundRect(-12.0f, -8.0f, 7.0f, 8.0f, 3.0f, 3.0f, icon);
                        canvas.drawLine(7.0f, -4.0f, 15.0f, -8.0f, icon);
                        canvas.drawLine(15.0f, -8.0f, 15.0f, 8.0f, icon);
                        canvas.drawLine(15.0f, 8.0f, 7.0f, 4.0f, icon);
                        // switch adds a 280-degree open arc inside the rectangle; any other
                        // unmatched kind draws the plain shape.
                        if (state.equals("switch")) {
                            canvas.drawArc(-7.0f, -4.0f, 4.0f, 4.0f, 20.0f, 280.0f, false, icon);
                        }
                    }
                }
                // Restoring removes the translate, scale and rotate, so super.onDraw draws the
                // text in normal view coordinates on top of the icon.
                canvas.restore();
                super.onDraw(canvas);
                return;
            default:
                // Tab label: draws an underline indicator when selected
                FriendRequestsPanel conversationPanel = (FriendRequestsPanel) this.target;
                // The text is drawn first, so the indicator sits over it.
                super.onDraw(canvas);
                if (isSelected()) {
                    Paint p = this.paint;
                    p.setColor(-16294836);
                    // The indicator is 38 dp wide and centered, 3 dp tall against the bottom edge,
                    // with 2 dp corners. For example, with dp(19) = 57 px and width 200 px it
                    // spans x 43 to 157.
                    canvas.drawRoundRect((((float) getWidth()) / 2.0f) - ((float) conversationPanel.dp(19)), ((float) getHeight()) - ((float) conversationPanel.dp(3)), (((float) getWidth()) / 2.0f) + ((float) conversationPanel.dp(19)), (float) getHeight(), (float) conversationPanel.dp(2), (float) conversationPanel.dp(2), p);
                    return;
                }
                return;
        }
    }
}

/*
 * Drawable with three fixed looks chosen by the constructor. Kind 0 draws concentric rings for a
 * CallActivity, kind 1 a flat background with a top bar for a LiveDemoActivity, and kind 2 a
 * checkbox for a TradePanel. Only kind 2 has an intrinsic size, redraws on state changes and
 * applies setAlpha and setColorFilter. The other kinds keep the Drawable defaults and ignore those
 * two setters.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * 状态绘制对象
 */
public final class StatusDrawable extends Drawable
{
	public final int kind;
	public final KeyEvent.Callback owner;
	public final Paint paint;

	public StatusDrawable(CallActivity callActivity)
	{
		kind = 0;
		owner = callActivity;
		paint = new Paint(3);
	}

	public StatusDrawable(LiveDemoActivity liveDemoActivity)
	{
		kind = 1;
		owner = liveDemoActivity;
		paint = new Paint();
	}

	public StatusDrawable(TradePanel chatHost)
	{
		kind = 2;
		owner = chatHost;
		paint = new Paint(3);
	}

	@Override
	public final void draw(Canvas canvas)
	{
		switch (this.kind)
		{
		case 0:
		{
			Rect bounds = getBounds();
			Paint paint = this.paint;
			paint.setStyle(Paint.Style.STROKE);
			CallActivity callActivity = (CallActivity)owner;
			paint.setStrokeWidth(callActivity.dp(1));
			paint.setColor(629001390);
			int[] radii = {
				66, 82, 98
			};
			// The three 1dp rings share the bounds' center and step outward 16 dp each, from 66 to
			// 98 dp.
			for (int i = 0; i < 3; i++)
				canvas.drawCircle((float)bounds.centerX(), (float)bounds.centerY(), (float)callActivity.dp(radii[i]), paint);
			break;
		}
		case 1:
		{
			Paint paint = this.paint;
			paint.setColor(-328966);
			canvas.drawRect(getBounds(), paint);
			paint.setColor(-16766174);
			// The top bar reaches one pixel below the root layout's top padding, covering the
			// padded strip over the background fill.
			canvas.drawRect(0.0F, 0.0F, (float)getBounds().width(), (float)(((LiveDemoActivity)owner).rootLayout.getPaddingTop() + 1), paint);
			break;
		}
		default:
		{
			final NativeChatActivity activity = ((TradePanel)owner).activity;
			final int[] state = this.getState();
			boolean checked = false;
			// Checked is true when the current state set holds state_checked; onStateChange
			// invalidates, so a toggle redraws with the new look.
			for (int i = 0; i < state.length; i++)
			{
				if (state[i] == android.R.attr.state_checked)
					checked = true;
			}
			final Rect bounds = this.getBounds();
			// The 16dp box sits 1dp right and 2dp down from the bounds' corner, inside the 23×20
			// dp intrinsic size. At density 3 that means 3 and 6 px offsets and a 48 px side.
			final float left = ChatUtils.dpToPx(activity, 1.0f) + bounds.left;
			final float top = ChatUtils.dpToPx(activity, 2.0f) + bounds.top;
			final float size = ChatUtils.dpToPx(activity, 16.0f);
			Paint.Style style;
			if (checked)
				style = Paint.Style.FILL;
			else
				style = Paint.Style.STROKE;
			final Paint paint = this.paint;
			paint.setStyle(style);
			paint.setStrokeWidth(ChatUtils.dpToPx(activity, 1.0f));
			int color;
			if (checked)
				color = -16749245;
			else
				color = -6642531;
			paint.setColor(color);
			canvas.drawRoundRect(left, top, left + size, top + size, ChatUtils.dpToPx(activity, 4.0f), ChatUtils.dpToPx(activity, 4.0f), paint);
			if (checked)
			{
				// 勾选标记
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(-1);
				paint.setStrokeWidth(ChatUtils.dpToPx(activity, 2.0f));
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				// The check mark is a two-segment polyline through (4,8), (7,11) and (12,5) dp
				// relative to the box corner, stroked 2dp with rounded ends.
				final Path path = new Path();
				path.moveTo(ChatUtils.dpToPx(activity, 4.0f) + left, ChatUtils.dpToPx(activity, 8.0f) + top);
				path.lineTo(ChatUtils.dpToPx(activity, 7.0f) + left, ChatUtils.dpToPx(activity, 11.0f) + top);
				path.lineTo(left + ChatUtils.dpToPx(activity, 12.0f), top + ChatUtils.dpToPx(activity, 5.0f));
				canvas.drawPath(path, paint);
			}
			break;
		}
		}
	}

	@Override
	public final int getIntrinsicHeight()
	{
		final int kind = this.kind;
		// Kinds 0 and 1 report the Drawable default, so their size comes from the bounds they are
		// given.
		if (kind != 2)
			return super.getIntrinsicHeight();
		return ChatUtils.dpToPx(((TradePanel)this.owner).activity, 20.0f);
	}

	@Override
	public final int getIntrinsicWidth()
	{
		final int kind = this.kind;
		if (kind != 2)
			return super.getIntrinsicWidth();
		return ChatUtils.dpToPx(((TradePanel)this.owner).activity, 23.0f);
	}

	@Override
	public final int getOpacity()
	{
		final int kind = this.kind;
		if (kind == 1)
			return -1;
		return -3;
	}

	@Override
	public final boolean isStateful()
	{
		final int kind = this.kind;
		if (kind != 2)
			return super.isStateful();
		return true;
	}

	@Override
	public final boolean onStateChange(int[] array)
	{
		final int kind = this.kind;
		if (kind != 2)
			return super.onStateChange(array);
		this.invalidateSelf();
		return true;
	}

	@Override
	public final void setAlpha(int alpha)
	{
		final int kind = this.kind;
		// Kinds 0 and 1 ignore alpha and color filters and keep their fixed colors.
		if (kind != 0 && kind != 1)
			this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter)
	{
		final int kind = this.kind;
		if (kind != 0 && kind != 1)
			this.paint.setColorFilter(colorFilter);
	}
}

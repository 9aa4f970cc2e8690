/*
 * Image view that clips its drawing to a rounded rectangle. In circular mode the corner radius is
 * half the shorter side; otherwise it is cornerRadiusDp scaled by screen density.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 圆形图像视图
 *
 */
public final class CircleImageView extends ImageView
{
	public final Path clipPath = new Path();
	public final boolean circular;
	public final int cornerRadiusDp;

	public CircleImageView(Context context, boolean circular)
	{
		this(context, circular, 16);
	}

	public CircleImageView(Context context, boolean circular, int cornerRadiusDp)
	{
		super(context);
		this.circular = circular;
		this.cornerRadiusDp = cornerRadiusDp;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		// Saving here and restoring to this count after drawing keeps the clip from leaking into
		// whatever the canvas draws next.
		int save = canvas.save();
		// 半径 = circular ? Math.min(宽度, 高度) / 2.0F : cornerRadiusDp * 像素密度
		float radius = circular ? Math.min(getWidth(), getHeight()) / 2.0F : cornerRadiusDp * getResources().getDisplayMetrics().density;
		// 裁剪路径重置
		clipPath.reset();
		// 裁剪路径.增加圆角矩形(0, 0, 宽度, 高度, 半径, 半径, CW)
		clipPath.addRoundRect(0.0F, 0.0F, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
		// In circular mode a 100×60 px view gets radius 30, so only square views become true
		// circles and wider ones are clipped to a pill shape.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}

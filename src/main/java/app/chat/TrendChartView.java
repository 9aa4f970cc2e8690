/*
 * View with two modes sharing one paint. Kind 0 draws a string clipped to a centered circle, and
 * kind 1 draws a sparkline with a gradient fill. content and data change meaning with kind: a
 * String and a Path for kind 0, a TradePanel and a double array for kind 1.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.List;

/**
 * 趋势图表视图
 */
public final class TrendChartView extends View
{
	public final int kind;
	public final Object content;
	public final Paint paint = new Paint(1);
	public final Object data;

	public TrendChartView(Context context, String text)
	{
		super(context);
		this.kind = 0;
		this.content = text;
		this.data = new Path();
	}

	public TrendChartView(TradePanel chatHost, List values)
	{
		super(chatHost.activity);
		this.kind = 1;
		this.content = chatHost;
		// 只取最后 32 个数据点
		double[] array = values.subList(Math.max(0, values.size() - 32), values.size()).stream().mapToDouble(new DoubleExtractor(4)).toArray();
		this.data = array;
		this.setImportantForAccessibility(2);
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		final int kind = this.kind;
		int n3 = 0;
		if (kind != 0)
		{
			NativeChatActivity chatActivity = ((TradePanel) content).activity;
			final double[] array = (double[]) this.data;
			// 至少两个数据点才绘制
			if (array.length >= 2)
			{
				double min = array[0];
				double max = min;

				final double[] array2 = array;
				final int length = array.length;
				int n4 = 0;
				while (n4 < length)
				{
					final double n5 = array2[n4];
					min = Math.min(min, n5);
					max = Math.max(max, n5);
					++n4;
				}

				// The plot area runs x from 1dp to width − 1dp, and y from 3dp at the maximum down
				// to height − 2dp at the minimum.
				final float n6 = this.getHeight() - ChatUtils.dpToPx(chatActivity, 2.0f);
				final float n7 = this.getWidth() - ChatUtils.dpToPx(chatActivity, 2.0f);
				final Path path = new Path();

				while (true)
				{

					final int length2 = array.length;

					// 如果 索引 >= 数据数组大小
					if (n3 >= length2)
					{
						break;
					}

					// X 坐标
					final float n8 = n3 * n7 / (length - 1) + ChatUtils.dpToPx(chatActivity, 1.0f);
					final float n9;
					// A flat series is drawn at half the plot height, which avoids dividing by
					// zero. At density 1, a 102×52 px view with values 10, 20, 15 plots (1,50),
					// (51,3) and (101,26.5).
					if (max == min)
					{
						n9 = n6 / 2.0f;

					}

					else
					{
						// 偏移量 = 数据数组[索引] - 最小值
						double offset = array[n3] - min;

						// Y 坐标 = 高度 - （高度 - 3dp） * （偏移量 / （最大值 - 最小值））
						n9 = n6 - (n6 - ChatUtils.dpToPx(chatActivity, 3.0f)) * (float) (offset / (max - min));

					}

					// 如果 索引 = 0
					if (n3 == 0)
					{
						// 路径.moveTo(X, Y)
						path.moveTo(n8, n9);
					}

					else
					{
						// 路径.lineTo(X, Y)
						path.lineTo(n8, n9);
					}
					++n3;
				}

				// The color depends only on whether the last value is at least the first, so equal
				// ends take the first color.
				int color;

				// 如果 数据数组[数据数组.length - 1] >= 数据数组[0]
				if (array[array.length - 1] >= array[0])
				{
					// 上涨颜色
					color = -15090318;
				}
				else
				{
					// 下跌颜色
					color = -1415319;
				}

				// 路径 = 复制（路径）
				Path copyPath = new Path(path);
				// 复制路径.lineTo(右边距, 底边距)
				copyPath.lineTo(n7 + ChatUtils.dpToPx(chatActivity, 1.0f), n6);
				// 复制路径.lineTo(左边距, 底边距)
				copyPath.lineTo(ChatUtils.dpToPx(chatActivity, 1.0f), n6);
				// 复制路径.close()
				copyPath.close();
				// 执行 填充
				Paint.Style style = Paint.Style.FILL;
				final Paint paint = this.paint;
				// 画笔.setStyle()
				paint.setStyle(style);
				// The fill path closes the line down to the plot bottom. Its gradient runs from
				// the line color with alpha set to 0x60 down to transparent at that bottom, and
				// max(1, …) keeps the gradient non-degenerate in tiny views.
				paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, Math.max(1.0f, n6), (color & 0xFFFFFF) | 0x60000000, 0, Shader.TileMode.CLAMP));

				canvas.drawPath(copyPath, paint);
				paint.setShader(null);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(ChatUtils.dpToPx(chatActivity, 1.5f));
				paint.setStrokeJoin(Paint.Join.ROUND);
				// 画笔.setColor()
				paint.setColor(color);
				canvas.drawPath(path, paint);
			}
			return;
		}

		canvas.save();
		canvas.clipPath((Path) this.data);
		// 居中
		Paint.Align align = Paint.Align.CENTER;
		Paint paint = this.paint;
		// The text size is 1.46× the height, so the glyphs overflow and the circle crops them. The
		// baseline (height − ascent − descent) / 2 centres the glyph box, since ascent is
		// negative.
		paint.setTextAlign(align);
		// 高度 * 1.46F
		paint.setTextSize(this.getHeight() * 1.46f);
		// (高度 - 文字.ascent() - 文字.descent()) / 2.0F
		final float n11 = (this.getHeight() - paint.ascent() - paint.descent()) / 2.0f;

		// canvas.drawText(文字, 宽度 / 2.0F, n11, 画笔)
		canvas.drawText((String)this.content, this.getWidth() / 2.0F, n11, paint);
		canvas.restore();
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		final int kind = this.kind;
		if (kind != 0)
		{
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			return;
		}
		// The circle is rebuilt on each resize, so onDraw only clips; a 60×40 view gets radius 20
		// centred at (30, 20).
		final Path path = (Path) this.data;
		// 路径重设
		path.reset();
		// 路径 .addCircle（宽度 / 2.0F, 高度 / 2.0F, Math.min（宽度, 高度） / 2.0F, CW）
		path.addCircle(width / 2.0F, height / 2.0F, Math.min(width, height) / 2.0F, Path.Direction.CW);
	}
}

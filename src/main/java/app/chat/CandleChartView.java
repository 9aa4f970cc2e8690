/*
 * Draws a synthetic candlestick chart from fixed sine formulas, so each frame of a given size
 * looks the same. It draws a background grid, then 58 candles with wicks and volume bars, and then
 * two trend lines that the candle loop collects as paths and strokes at the end. The dark flag
 * switches only the background and grid colors.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class CandleChartView extends View {
    /**
     * Anti-aliased paint reused for every shape; onDraw switches it to STROKE for the paths and
     * back to FILL at the end, so the next frame's rectangles are filled.
     */
    public final Paint paint=new Paint(1);

    public final boolean dark;
	

	public CandleChartView(Context c,boolean t){
		super(c);
		dark = t;
		setContentDescription("模拟行情演示图，非实时行情");
	}

    @Override
	public final void onDraw(Canvas ca){
		super.onDraw(ca);
		float w=getWidth();float h=getHeight();
		int bg = dark ? -16766174 : -16242653;
		int gridColor = dark ? -16301261 : -14467016;
		ca.drawColor(bg);
		paint.setStrokeWidth(1);
		paint.setColor(gridColor);
		int i=1;while(i<14){float x=w*i/14F;ca.drawLine(x,0,x,h,paint);i++;}
		i=1;while(i<9){float y=h*i/9F;ca.drawLine(0,y,w,y,paint);i++;}
		Path fast=new Path();Path slow=new Path();
		float prev=h*.72F;
		i=0;while(i<58){
			float x=w*(i+1)/60F;
			// Trend plus slow wave; the fast line follows this without the short-term noise
			float base=h*(.75F-i*.008F)+h*.06F*(float)Math.sin(i*.38);
			float price=base+h*.025F*(float)Math.sin(i*1.83);
			// Screen y grows downward, so a smaller y is a higher price: prev 0.72h and price
			// 0.70h counts as up.
			boolean up=price<prev;
			paint.setColor(up?-15553166:-2143675);
			paint.setStrokeWidth(Math.max(1F,w/400F));
			ca.drawLine(x,Math.min(prev,price)-h*.025F,x,Math.max(prev,price)+h*.02F,paint);
			ca.drawRect(x-w/180F,Math.min(prev,price),x+w/180F,Math.max(prev,price)+2F,paint);
			float vh=h*(.025F+.05F*Math.abs((float)Math.sin(i*1.7)));
			ca.drawRect(x-w/180F,h*.97F-vh,x+w/180F,h*.97F,paint);
			float f=base+h*.09F;float s=h*(.84F-i*.0055F);
			if(i==0){fast.moveTo(x,f);slow.moveTo(x,s);}else{fast.lineTo(x,f);slow.lineTo(x,s);}
			prev=price;i++;
		}
		paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1.4F,w/400F));
		paint.setColor(-2045400);ca.drawPath(fast,paint);
		paint.setColor(-6706525);ca.drawPath(slow,paint);
		paint.setStyle(Paint.Style.FILL);
	}

}

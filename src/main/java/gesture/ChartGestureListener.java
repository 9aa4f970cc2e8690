package gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.chat.DemoKlineChartView;
import app.chat.KLineChartView;
import app.chat.ZoomableImageView;

/**
 * Tap, scroll and fling for the zoomable views. Kind 1 is a ZoomableImageView (double tap fits the
 * image again), kind 2 a KLineChartView (tap selects a candle, drag scrolls history, fling keeps
 * scrolling), kind 3 a DemoKlineChartView (long press starts the crosshair).
 */
public final class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final View target;

    public ChartGestureListener(int kind, View target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        if (kind == 2) {
            KLineChartView chart = (KLineChartView) target;
            // A touch stops a running fling where it is.
            chart.scroller.forceFinished(true);
        }
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        if (kind == 1) {
            ((ZoomableImageView) target).fitToView();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (kind != 2) return false;
        KLineChartView chart = (KLineChartView) target;
        if (chart.candles.isEmpty() || chart.stepX <= 0f) return false;
        // Touch x is in pixels; the plot is laid out in dp from plotLeft, one stepX per candle.
        int index = (int) Math.floor((e.getX() / chart.density - chart.plotLeft) / chart.stepX
                + chart.startOffset);
        if (index < chart.firstIndex || index >= chart.lastIndex) {
            index = -1;
        }
        // Tapping the selected candle again clears the selection.
        chart.setSelectedIndex(index == chart.selectedIndex ? -1 : index);
        chart.performClick();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (kind != 2) return false;
        KLineChartView chart = (KLineChartView) target;
        // Mostly vertical drags are left to the parent scroll view.
        if (Math.abs(distanceX) <= Math.abs(distanceY)) return false;
        chart.getParent().requestDisallowInterceptTouchEvent(true);
        chart.pixelsPerCandle = chart.stepX * chart.density;
        if (chart.pixelsPerCandle <= 0f) return false;
        // Dragging right (negative distanceX) moves back to older candles.
        chart.scrollByCandles(chart.scrollOffset - distanceX / chart.pixelsPerCandle);
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (kind != 2) return false;
        KLineChartView chart = (KLineChartView) target;
        chart.pixelsPerCandle = chart.stepX * chart.density;
        if (chart.pixelsPerCandle <= 0f) return false;
        // The scroller runs in pixels of scrollOffset; computeScroll turns them back into candles.
        int maxX = (int) ((chart.candles.size() - chart.visibleCount()) * chart.pixelsPerCandle);
        chart.scroller.fling((int) (chart.scrollOffset * chart.pixelsPerCandle), 0,
                (int) velocityX, 0, 0, Math.max(0, maxX), 0, 0);
        chart.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        if (kind != 3) return;
        DemoKlineChartView chart = (DemoKlineChartView) target;
        if (chart.multiTouch || chart.horizontalDragging) return;
        chart.crosshairMode = true;
        chart.requestParentDisallowIntercept(true);
        chart.moveCursorTo(e.getX());
    }
}

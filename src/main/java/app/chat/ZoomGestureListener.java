/*
 * Pinch zoom for a candle chart that keeps the candle under the fingers in place. onScaleBegin
 * records that candle's position in startOffset. Each onScale then changes visibleSpan and scrolls
 * so the same position stays at the focus fraction.
 */
package app.chat;

import android.view.ScaleGestureDetector;

public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final KLineChartView owner;
    public float startOffset;

    public ZoomGestureListener(KLineChartView owner) {
        this.owner = owner;
    }

    public final float focusFraction(final ScaleGestureDetector detector) {
        final KLineChartView owner = this.owner;
        // Focus x is divided by density, then turned into a 0..1 fraction of the plot width; for
        // example, left 10, right 110 and focus 60 give 0.5.
        float fraction = (detector.getFocusX() / owner.density - owner.plotLeft)
                / (owner.plotRight - owner.plotLeft);
        return Math.max(0f, Math.min(1f, fraction));
    }

    @Override
    public final boolean onScaleBegin(final ScaleGestureDetector detector) {
        final KLineChartView owner = this.owner;
        // Returning false refuses the gesture when there are no candles or the fraction would
        // divide by zero.
        if (owner.candles.isEmpty() || owner.plotRight <= owner.plotLeft
                || owner.density <= 0f) {
            return false;
        }
        float visible = owner.visibleCount();
        float fraction = focusFraction(detector);
        startOffset = owner.candles.size() - owner.scrollOffset - (1f - fraction) * visible;
        if (owner.selectedIndex >= 0) {
            owner.setSelectedIndex(-1);
        }
        return true;
    }

    @Override
    public final boolean onScale(final ScaleGestureDetector detector) {
        final KLineChartView owner = this.owner;
        // The span is divided by the scale factor and clamped to 16..120; for example, 60 / 1.5
        // gives 40.
        owner.visibleSpan = Math.max(16f,
                Math.min(120f, owner.visibleSpan / detector.getScaleFactor()));
        float visible = owner.visibleCount();
        float fraction = focusFraction(detector);
        owner.scrollByCandles(
                (owner.candles.size() - startOffset) - (1f - fraction) * visible);
        return true;
    }
}

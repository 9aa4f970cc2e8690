/*
 * Handles pinch-zoom for two views: the image view scales its matrix around the pinch focus, and
 * the chart changes how many candles are visible while keeping the candle under the fingers in
 * place.
 */
package app.chat;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Kind 0 zooms a ZoomableImageView; any other kind zooms a DemoKlineChartView. onScaleBegin
 * special-cases only kind 1.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int kind;
    public final View target;

    public ScaleListener(View view, int kind) {
        this.kind = kind;
        this.target = view;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (this.kind) {
            case 0:
                ZoomableImageView zoomableImageView = (ZoomableImageView) this.target;
                // Example: current scale 4 with factor 1.5 gives 6, clamped to 5, so the matrix is
                // post-scaled by 5 / 4 = 1.25 around the focus.
                float scale = detector.getScaleFactor() * zoomableImageView.scale;
                float maxScale = Math.max(1.0f, Math.min(5.0f, scale));
                Matrix matrix = zoomableImageView.matrix;
                float currentScale = zoomableImageView.scale;
                // Only the relative step is applied to the matrix, so the stored scale and the
                // matrix stay in step.
                matrix.postScale(maxScale / currentScale, maxScale / currentScale, detector.getFocusX(), detector.getFocusY());
                zoomableImageView.scale = maxScale;
                zoomableImageView.setImageMatrix(zoomableImageView.matrix);
                return true;
            default:
                final DemoKlineChartView klineChartView = (DemoKlineChartView) this.target;
                float scaleFactor = detector.getScaleFactor();
                float focusX = detector.getFocusX();
                float density = klineChartView.density;
                // Non-finite or non-positive factors are ignored, which also guards the division
                // below.
                if (!Float.isFinite(scaleFactor) || scaleFactor <= 0.0f) {
                    return true;
                }
                // zoom acts as a candle count: dividing by the factor means spreading fingers
                // (factor above 1) shows fewer candles; e.g. 60 / 1.2 = 50, clamped to 24..120.
                klineChartView.zoom = Math.max(24.0f, Math.min(120.0f, klineChartView.zoom / scaleFactor));
                final int round = Math.round(klineChartView.zoom);
                // If the rounded count is unchanged nothing is redrawn, though zoom keeps its
                // fractional value for later gestures.
                if (round == klineChartView.visibleCount) {
                    return true;
                }
                float leftInset = density * 3.0f;
                // relative position of the focus point inside the plot, kept fixed while zooming
                float max = Math.max(0.0f, Math.min(1.0f, (focusX - leftInset) / Math.max(1.0f, klineChartView.getChartWidth() - leftInset)));
                // Example: startIndex 100, visibleCount 60 and focus halfway give anchor 130; with
                // 50 visible the new start is 130 - 25 = 105, clamped to 0..180 - count.
                final int anchor = klineChartView.startIndex + Math.round(klineChartView.visibleCount * max);
                klineChartView.visibleCount = round;
                klineChartView.startIndex = Math.max(0, Math.min(180 - round, anchor - Math.round(max * round)));
                // Any selected candle is cleared, then the price range is recomputed for the new
                // window.
                klineChartView.selectedIndex = -1;
                klineChartView.updatePriceRange();
                klineChartView.postInvalidateOnAnimation();
                return true;
        }
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        switch (this.kind) {
            case 1:
                DemoKlineChartView klineChartView = (DemoKlineChartView) this.target;
                // Marks a multi-touch gesture, cancels horizontal drag and selection, and asks
                // parents not to intercept so scrolling does not take over the pinch.
                klineChartView.multiTouch = true;
                klineChartView.horizontalDragging = false;
                klineChartView.selectedIndex = -1;
                klineChartView.requestParentDisallowIntercept(true);
                return true;
            default:
                return super.onScaleBegin(detector);
        }
    }
}

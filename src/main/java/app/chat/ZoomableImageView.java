/*
 * Image view that draws through its own Matrix so the picture can be fitted, pinch-scaled and
 * dragged. fitToView centers the drawable at the largest scale that fits inside the view and
 * resets scale to 1; it reruns on size changes and on setImageBitmap. Touch events feed a
 * ScaleGestureDetector and a GestureDetector whose listeners receive this view, and one-finger
 * moves pan the matrix only while scale is above 1 and no pinch is in progress.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import gesture.ChartGestureListener;
import cn.cyvenor.qingchat.NativeChatActivity;

public final class ZoomableImageView extends ImageView {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted size; 1 means fitted, and panning is enabled only above 1.
     */
    public float scale = 1f;
    public float lastX, lastY;

    public void fitToView() {
        Drawable dr = this.getDrawable();
        // Waits until both a drawable and a laid-out size exist.
        if (dr == null || this.getWidth() == 0 || this.getHeight() == 0) return;

        float viewW = this.getWidth(), viewH = this.getHeight();
        float imgW = dr.getIntrinsicWidth(), imgH = dr.getIntrinsicHeight();
        // For example, a 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, a
        // 1080x540 picture, and a translation of (0, 690).
        float fitScale = Math.min(viewW / imgW, viewH / imgH);

        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        matrix.postTranslate((viewW - imgW * fitScale) / 2f, (viewH - imgH * fitScale) / 2f);
        scale = 1f;
        this.setImageMatrix(matrix);
    }

    public ZoomableImageView(NativeChatActivity activity) {
        super(activity);
        this.setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener(this, 0));

        gestureDetector = new GestureDetector(activity, new ChartGestureListener(1, ZoomableImageView.this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Runs after both detectors have seen the event, so a pinch in progress suppresses
        // panning.
        if (event.getActionMasked() == event.ACTION_MOVE && !scaleDetector.isInProgress() && scale > 1f) {
            float dx = event.getX() - lastX, dy = event.getY() - lastY;
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }
        // Updated on every event, including down, so the first move's delta is measured from the
        // touch-down point.
        lastX = event.getX(); lastY = event.getY();
        // Since onTouchEvent always returns true, the click is raised here on finger up.
        if (event.getActionMasked() == event.ACTION_UP) super.performClick();
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); fitToView(); }
    @Override public void setImageBitmap(Bitmap bm) { super.setImageBitmap(bm); fitToView(); }
}

/*
 * Resizes the scan area whenever the view's bounds change. The frame takes the space left after a
 * fixed reserve, with a floor. The scanner's square framing rect is derived from that height and
 * capped by width.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.cyvenor.qingchat.QingScanActivity;

public final class ScanLayoutListener implements View.OnLayoutChangeListener {

    public final QingScanActivity activity;

    public final FrameLayout frame;

    public ScanLayoutListener(QingScanActivity activity,
                               FrameLayout frame) {
        this.activity = activity;
        this.frame = frame;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right,
                                     int bottom, int oldLeft, int oldTop, int oldRight,
                                     int oldBottom) {
        QingScanActivity self = activity;
        int viewHeight = bottom - top;
        // For example, with 260dp = 780px and 170dp = 510px, a 2000px view gives max(780, 1490) =
        // 1490px.
        int height = Math.max(self.dpToPx(260), viewHeight - self.dpToPx(170));
        ViewGroup.LayoutParams layout = frame.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout;
        // Params are set only when the height changes. Setting them on every call would request a
        // fresh layout, which fires this listener again.
        if (params.height != height) {
            params.height = height;
            frame.setLayoutParams(params);
        }
        int width = right - left;
        // Continuing the example: max(420, 980) = 980, capped at 0.7 × 1080px width = 756, so the
        // square is 756px.
        int side = Math.max(self.dpToPx(140), height - self.dpToPx(170));
        side = Math.min((int) (width * 0.70F), side);
        self.barcodeView.setFramingRectSize(new com.journeyapps.barcodescanner.Size(side, side));
    }
}

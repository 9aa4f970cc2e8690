/*
 * Builds a full-screen loading view: a centered header with the app icon, title and subtitle, and
 * a bottom block of three dots above a status line. onDraw paints a soft radial glow over the
 * background, using a shader that onSizeChanged rebuilds. onSizeChanged also shrinks the header
 * and the bottom margin on short screens. onLayout then moves the header slightly above center
 * while keeping it clear of the loading block. While the view is attached and animations are
 * enabled, a repeating animator drives a PulseUpdateListener given this view.
 */
package app.chat;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import anim.PulseUpdateListener;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

public final class ChatLoadingView extends FrameLayout {
    public final LinearLayout headerLayout;
    public final LinearLayout loadingLayout;
    public final View[] dots = new View[3];
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValueAnimator animator;

    public ChatLoadingView(NativeChatActivity activity) {
        super(activity);

        // A FrameLayout skips onDraw by default; without this call the radial overlay would never
        // be painted.
        setWillNotDraw(false);
        setBackgroundColor(0xfffafcf9);

        headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.CENTER);

        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(R.drawable.app_icon);

        headerLayout.addView(iconView, new LinearLayout.LayoutParams(
                toPx(108),
                toPx(108)
        ));

        TextView titleText = createText(34, 0xff123d2e, "期聊");
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setPadding(0, toPx(19), 0, 0);
        headerLayout.addView(titleText);

        TextView subtitleText = createText(
                15,
                0xff6d8e7d,
                "期聊 — 让交流更有价值，让交易更有方向。"
        );
        subtitleText.setPadding(toPx(20), toPx(10), toPx(20), 0);
        subtitleText.setMaxLines(3);
        subtitleText.setLineSpacing(toPx(3), 1f);
        headerLayout.addView(subtitleText);

        addView(headerLayout, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        loadingLayout = new LinearLayout(activity);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);

        LinearLayout dotRow = new LinearLayout(activity);
        dotRow.setGravity(Gravity.CENTER);

        for (int index = 0; index < dots.length; index++) {
            View dot = new View(activity);

            GradientDrawable drawable = new GradientDrawable();
            // The middle dot starts in the darker green and the two outer dots in the lighter one.
            drawable.setColor(index == 1 ? 0xff36694f : 0xffccdcd2);
            drawable.setShape(GradientDrawable.OVAL);

            dot.setBackground(drawable);
            dots[index] = dot;

            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                    toPx(7),
                    toPx(7)
            );
            dotParams.setMargins(toPx(5), 0, toPx(5), 0);

            dotRow.addView(dot, dotParams);
        }

        // The dot row is hidden from accessibility services, so only the status text, a polite
        // live region, is announced.
        dotRow.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );

        loadingLayout.addView(dotRow);

        TextView loadingText = createText(
                13,
                0xff8a938d,
                "正在连接你的会话…"
        );

        loadingText.setPadding(0, toPx(15), 0, 0);

        loadingText.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE
        );

        loadingLayout.addView(loadingText);

        LayoutParams loadingParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                toPx(64),
                Gravity.BOTTOM
        );
        // This is only the starting value; onSizeChanged recomputes the margin from the actual
        // height.
        loadingParams.bottomMargin = toPx(72);

        addView(loadingLayout, loadingParams);
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2.75, toPx(7) = round(19.25) = 19.
     */
    public final int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final TextView createText(
            int sizeSp,
            int color,
            String content
    ) {
        TextView textView = new TextView(getContext());

        textView.setText(content);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // When the system has animator durations turned off, no animator is created and the field
        // stays null.
        if (!ValueAnimator.areAnimatorsEnabled()) return;

        // Cycles integer values 0 to 2 every 1.2 s and repeats until onDetachedFromWindow cancels
        // it.
        animator = ValueAnimator.ofInt(0, 2);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(
                new PulseUpdateListener(this, 1)
        );

        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelling and clearing the infinite animator on detach stops it from running on after
        // the view leaves the window; a later attach builds a new one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // super paints the background color first, then the glow covers the whole view; children
        // are dispatched after onDraw, so they stay on top of it.
        super.onDraw(canvas);

        canvas.drawRect(
                0,
                0,
                getWidth(),
                getHeight(),
                overlayPaint
        );
    }

    @Override
    public final void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
    ) {
        // FrameLayout places both children first; only the header's vertical position is changed
        // afterwards.
        super.onLayout(changed, left, top, right, bottom);

        // The lowest top at which the header still ends 24 dp above the loading block, floored at
        // 0.
        int maxTop = Math.max(
                0,
                loadingLayout.getTop()
                        - toPx(24)
                        - headerLayout.getMeasuredHeight()
        );

        // Centers the header and then lifts it by 4.5% of the height. For example, height 2000 and
        // header height 600 give round(700 − 90) = 610.
        int headerTop = Math.round(
                (getHeight() - headerLayout.getMeasuredHeight()) / 2f
                        - getHeight() * 0.045f
        );

        // Keeps the header above maxTop and inside the top edge; if the two bounds conflict, 0
        // wins because max is applied last.
        headerTop = Math.min(headerTop, maxTop);
        headerTop = Math.max(0, headerTop);

        headerLayout.layout(
                0,
                headerTop,
                getWidth(),
                headerTop + headerLayout.getMeasuredHeight()
        );
    }

    @Override
    public final void onSizeChanged(
            int width,
            int height,
            int oldWidth,
            int oldHeight
    ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Clears any vertical translation so only layout and scale decide where the header
        // appears.
        headerLayout.setTranslationY(0);

        // Scale grows linearly as (height − 120 dp) / 360 dp, clamped to 0.5..1. At density 1, a
        // height of 300 gives 0.5 and any height of 480 or more gives 1.
        float headerScale = Math.min(
                1f,
                Math.max(
                        0.5f,
                        (height - toPx(120)) / (float) toPx(360)
                )
        );

        headerLayout.setScaleX(headerScale);
        headerLayout.setScaleY(headerScale);

        FrameLayout.LayoutParams loadingParams =
                (FrameLayout.LayoutParams)
                        loadingLayout.getLayoutParams();

        // The bottom margin is a tenth of the height, kept between 12 dp and 72 dp; at density 1,
        // a height of 500 gives 50.
        loadingParams.bottomMargin = Math.min(
                toPx(72),
                Math.max(
                        toPx(12),
                        height / 10
                )
        );

        // Reassigning the params makes the next layout pass use the changed margin.
        loadingLayout.setLayoutParams(loadingParams);

        // Centers the glow horizontally at 43% of the height and fades it from opaque to
        // transparent green over 55% of the shorter side. The floor of 1 keeps the radius
        // positive, as RadialGradient requires, even at zero size.
        Shader shader = new RadialGradient(
                width / 2f,
                height * 0.43f,
                Math.max(1f, Math.min(width, height) * 0.55f),
                new int[]{
                        0xffe5f2e5,
                        0x00e5f2e5
                },
                null,
                Shader.TileMode.CLAMP
        );

        overlayPaint.setShader(shader);
    }
}

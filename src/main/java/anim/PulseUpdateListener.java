package anim;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

import app.chat.ChatLoadingView;

/**
 * Moves the loading screen's highlight along its dots: the animated value (0 to 2) is the index of
 * the highlighted dot, in the colours the dots start with.
 */
public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ChatLoadingView view;
    public final int kind;

    public PulseUpdateListener(ChatLoadingView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int active = (Integer) animation.getAnimatedValue();
        for (int index = 0; index < view.dots.length; index++) {
            ((GradientDrawable) view.dots[index].getBackground()).setColor(index == active ? 0xff36694f : 0xffccdcd2);
        }
    }
}

package app.chat;

import android.view.View;
import android.view.ViewTreeObserver;

import app.capture.CaptureDispatcher;

import java.util.function.BooleanSupplier;

/**
 * Draw listener that logs the first draw where the condition holds, then posts a follow-up task to the view on every draw.
 */
public final class FirstDrawListener implements ViewTreeObserver.OnDrawListener {
    public final RenderTimingSampler owner;
    public final BooleanSupplier condition;
    public final String source;
    public final View view;

    public FirstDrawListener(RenderTimingSampler owner, BooleanSupplier condition, String source, View view) {
        this.owner = owner;
        this.condition = condition;
        this.source = source;
        this.view = view;
    }

    @Override
    public final void onDraw() {
        final RenderTimingSampler owner = this.owner;
        // The drawn flag lives on the owner, so the message is logged once per owner. The
        // condition is not evaluated after that.
        if (!owner.drawn && condition.getAsBoolean()) {
            owner.drawn = true;
            owner.logOnce("first_messages_drawn source=".concat(source));
        }
        // This is posted on every draw, including after the log, and runs once the current draw
        // pass finishes.
        view.post(new CaptureDispatcher(this, view, 28));
    }
}

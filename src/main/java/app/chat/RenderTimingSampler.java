package app.chat;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * Times how long an opened conversation takes to show its messages. One sampler is made per
 * opened conversation; every stage is logged with the milliseconds since it was made.
 */
public final class RenderTimingSampler {
    public final long startedAt = SystemClock.elapsedRealtime();
    public final HashSet<String> logged = new HashSet<>();
    /**
     * Set by FirstDrawListener once the first draw with messages has been logged.
     */
    public boolean drawn;

    public final void mark(String stage) {
        Log.i("RenderTiming", stage + " +" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
    }

    /**
     * Logs a stage only the first time it is reached.
     */
    public final void logOnce(String stage) {
        synchronized (logged) {
            if (!logged.add(stage)) return;
        }
        mark(stage);
    }

    /**
     * Logs the first draw of the view while the check still holds; the listener takes itself off
     * after that draw.
     */
    public final void awaitDraw(View view, String source, BooleanSupplier check) {
        if (!drawn) view.getViewTreeObserver().addOnDrawListener(new FirstDrawListener(this, check, source, view));
    }
}

package app.chat;

import android.app.Activity;

import java.util.function.BooleanSupplier;

/**
 * Tells whether replies may still be shown in the activity: kind 6 is true while it is neither
 * finishing nor destroyed.
 */
public final class ActivityCallback implements BooleanSupplier {
    public final int kind;
    public final Activity activity;

    public ActivityCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}

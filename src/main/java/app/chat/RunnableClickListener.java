package app.chat;

import android.view.View;

/**
 * View.OnClickListener that runs a captured {@link CallActionRunnable}; both actions do the same.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int action;

    // captured CallActionRunnable (runs on click)
    public final CallActionRunnable runnable;

    public RunnableClickListener(CallActionRunnable runnable, int action) {
        this.action = action;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View v) {
        // Both action values run the runnable on every click; action does not change behavior.
        switch (action) {
            case 0:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }
}

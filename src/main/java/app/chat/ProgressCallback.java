package app.chat;

import java.util.function.DoubleConsumer;

/**
 * Passes each progress value unchanged to the panel's updatePullProgress.
 */
public final class ProgressCallback implements DoubleConsumer {
    public final TradePanel panel;

    public ProgressCallback(TradePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void accept(double progress) {
        panel.updatePullProgress(progress);
    }
}

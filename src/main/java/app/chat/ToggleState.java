/*
 * Holds a TradePanel's mutable pending, count and enabled fields (enabled starts true) and a
 * TaskDispatcher created with this state.
 */
package app.chat;

import app.capture.TaskDispatcher;

public final class ToggleState {
    public final TradePanel owner;
    public boolean pending;
    public int count;
    public boolean enabled;
    public final TaskDispatcher action;

    public ToggleState(TradePanel panel) {
        owner = panel;
        enabled = true;
        action = new TaskDispatcher(29, this);
    }
}

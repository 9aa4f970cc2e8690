/*
 * Receives an integer from a protection editor and acts on a TradePanel; target is a position id
 * in mode 0 and a preference key in every other mode.
 */
package app.chat;

import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Protection editor value callback.
 * Mode 0 sends the position's stop or profit protection (0 clears it); any other mode stores a clamped limit in preferences.
 */
public final class ProtectionBpsConsumer implements IntConsumer {
    public final int mode;
    public final TradePanel panel;
    public final String target;
    public final boolean isStop;

    public ProtectionBpsConsumer(int mode, String target, TradePanel panel, boolean isStop) {
        this.mode = mode;
        this.panel = panel;
        this.target = target;
        this.isStop = isStop;
    }

    @Override
    public final void accept(int value) {
        switch (mode) {
            case 0 -> {
                TradePanel panel = this.panel;
                String positionId = target;
                // Posts to the position's protection path, with a second argument built by
                // prefixing the id. isStop picks the body field stopBps or profitBps, and a value
                // of 0 is sent as JSON null.
                panel.postOrder(
                        "/chat/trading/positions/" + positionId + "/protection",
                        ChatUtils.concat("protection:", positionId),
                        ApiClient.jsonOf(isStop ? "stopBps" : "profitBps", value == 0 ? JSONObject.NULL : value));
            }
            default -> {
                if (value < 1) return;
                // Caps the value at 5000: 7200 stores 5000 and 250 stays 250. Values below 1
                // already returned above.
                int next = Math.max(1, Math.min(5000, value));
                // The stored value also becomes the panel's in-memory limit before the list is
                // redrawn with its scroll position kept.
                panel.prefs.edit().putInt(target, next).apply();
                if (isStop) {
                    panel.maxStopBps = next;
                } else {
                    panel.maxProfitBps = next;
                }
                panel.refreshKeepingScroll();
            }
        }
    }
}

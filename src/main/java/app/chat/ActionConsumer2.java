/*
 * Routes one value to a TradePanel action chosen by the kind fixed at construction. Kind 0 passes
 * a JSON object to updateData. Kind 1 sends a cancel request for an order id. Kind 2 installs a
 * Candle as the panel's data source and refreshes the title. Any other kind saves preferences
 * through the panel's api.
 */
package app.chat;

import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ActionConsumer2 implements Consumer {
    public final int kind;
    public final TradePanel owner;

    public ActionConsumer2(TradePanel tradePanel, int kind) {
        this.kind = kind;
        this.owner = tradePanel;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                this.owner.updateData((JSONObject) obj);
                break;
            case 1:
                String str = (String) obj;
                TradePanel tradePanel = this.owner;
                ChatResultHandler chatResultHandler = tradePanel.api;
                JSONObject jSONObject = new JSONObject();
                // The order id goes into the path as given, with no URL encoding, and the request
                // body is an empty JSON object.
                chatResultHandler.request(ChatUtils.concat("/chat/trading/game/orders/", str, "/cancel"), jSONObject, new SettingsSaveCallback(tradePanel, 0));
                break;
            case 2:
                Candle spec = (Candle) obj;
                TradePanel tradePanel2 = this.owner;
                tradePanel2.dataSource = spec;
                tradePanel2.updateTitle();
                break;
            default:
                JSONObject jSONObject2 = (JSONObject) obj;
                TradePanel tradePanel3 = this.owner;
                ChatResultHandler chatResultHandler2 = tradePanel3.api;
                // When the panel has no api, the preferences are dropped and the save button is
                // left untouched.
                if (chatResultHandler2 != null) {
                    GameSettingsView monthCalendarView = tradePanel3.footerPanel;
                    TextView textView = monthCalendarView.saveButton;
                    // The save button is disabled and dimmed before the request goes out, so it
                    // cannot be pressed again while the save is pending.
                    textView.setEnabled(false);
                    textView.setAlpha(0.55f);
                    chatResultHandler2.request("/chat/trading/game/preferences", jSONObject2, new SettingsSaveCallback(tradePanel3, 1));
                    break;
                }
                break;
        }
    }
}

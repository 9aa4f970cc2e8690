package app.chat;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Game replies for a TradePanel: kind 0 a game order cancel, kind 1 saving the game settings,
 * kind 2 loading them.
 */
public final class SettingsSaveCallback implements JsonCallback {
    public final TradePanel panel;
    public final int kind;

    public SettingsSaveCallback(TradePanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
        TradePanel panel = this.panel;
        switch (kind) {
            case 0:
                if (error != null) {
                    ChatUtils.showToast(panel.activity, TradePanel.localizeError("撤单失败，请稍后重试", error));
                } else {
                    ChatUtils.showToast(panel.activity, "委托已撤销");
                }
                panel.refreshOrders(null, true);
                break;
            case 1: {
                // The save button was disabled and dimmed while the request ran.
                TextView button = panel.footerPanel.saveButton;
                button.setEnabled(true);
                button.setAlpha(1f);
                if (error != null) {
                    ChatUtils.showToast(panel.activity, TradePanel.localizeError("保存失败，请稍后重试", error));
                } else {
                    if (data != null) panel.bindSettings(data);
                    ChatUtils.showToast(panel.activity, "设置已保存");
                }
                break;
            }
            default:
                // A failed load may be asked for again.
                panel.expanded = false;
                if (error == null && data != null) panel.bindSettings(data);
                break;
        }
    }
}

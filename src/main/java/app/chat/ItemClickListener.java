/*
 * Click handler bound to one archive item's JSON. In mode 1 it asks the ChatArchivePanel to
 * confirm removing the item from favorites. Modes 0, 2 and any other value open the item.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final ChatArchivePanel panel;
    public final JSONObject data;

    public ItemClickListener(ChatArchivePanel panel, JSONObject data, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        int i = this.mode;
        ChatArchivePanel chatArchivePanel = this.panel;
        JSONObject jSONObject = this.data;
        switch (i) {
            case 0:
                // The JSONObject reference stored at construction is what is passed, so edits made
                // to that object before the click are seen here.
                chatArchivePanel.openItem(jSONObject);
                return;
            case 1:
                chatArchivePanel.confirmUnfavorite(jSONObject);
                return;
            case 2:
                chatArchivePanel.openItem(jSONObject);
                return;
            default:
                chatArchivePanel.openItem(jSONObject);
                return;
        }
    }
}

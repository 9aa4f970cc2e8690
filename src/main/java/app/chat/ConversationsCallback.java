/*
 * Handles JSON replies for a ChatArchivePanel, with the constructor's mode choosing the action.
 * Mode 0 turns a conversation list into a picker dialog, and any other mode reloads the panel's
 * page after a successful call. Both paths do nothing once the panel is inactive and pass errors
 * to the panel's onClose consumer.
 */
package app.chat;

import android.app.AlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationsCallback implements JsonCallback {
    public final int mode;
    public final ChatArchivePanel controller;

    public ConversationsCallback(final ChatArchivePanel controller, final int i) {
        this.mode = i;
        this.controller = controller;
    }

    @Override
    public final void onResult(final JSONObject d, final Exception e) {
        switch (mode) {
            case 0 -> {
                ChatArchivePanel filter = controller;
                // Checked before the error, so a reply arriving after the panel closed is dropped
                // entirely.
                if (!filter.isActive()) return;
                // d is never read on error, so the reply may be absent here.
                if (e != null) { filter.onClose.accept(e); return; }
                JSONArray conversations = d.optJSONArray("conversations");
                ArrayList<JSONObject> choices = new ArrayList<>();
                // An entry with an empty id goes ahead of the returned conversations, so two
                // conversations give three items, index-aligned with titles.
                choices.add(ApiClient.jsonOf("id", "", "title", "全部会话"));
                if (conversations != null) for (int i = 0; i < conversations.length(); i++) choices.add(conversations.optJSONObject(i));
                String[] titles = new String[choices.size()];
                for (int i = 0; i < titles.length; i++) titles[i] = choices.get(i).optString("title", "聊天");
                // DialogChoiceListener mode 1 gets the same choices list, so a tapped index maps
                // back to its JSONObject.
                filter.trackDialog(new AlertDialog.Builder(filter.activity).setTitle("选择会话").setItems(titles, new DialogChoiceListener(filter, choices, 1)).setNegativeButton("取消", null).create());
            }
            default -> {
                ChatArchivePanel filter = controller;
                // The page is reloaded with loadPage(false) only when there is no error.
                if (filter.isActive()) {
                    if (e != null) filter.onClose.accept(e);
                    else filter.loadPage(false);
                }
            }
        }
    }
}

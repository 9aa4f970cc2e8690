/*
 * Handles taps on chat message views by kind: kind 0 jumps to the replied message unless selection
 * mode is on, kind 3 opens the conversation, the final kind opens the relationship screen, and
 * kinds 1, 2 and 4 toggle selection of the message.
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatAdapter adapter;
    public final JSONObject message;

    public MessageActionClickListener(ChatAdapter adapter, JSONObject message, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.message = message;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int kind = this.kind;
        JSONObject msg = this.message;
        ChatAdapter adapter = this.adapter;
        switch (kind) {
            case 0: {
                NativeChatActivity activity = adapter.activity;
                // In selection mode a tap selects instead of navigating, matching kinds 1, 2 and
                // 4.
                if (activity.selectionMode) {
                    activity.toggleSelection(msg);
                } else {
                    // A missing reply_to yields an empty id, and the tap then does nothing.
                    String targetId = ApiClient.optStringOrEmpty("reply_to", msg);
                    if (!targetId.isEmpty()) {
                        List items = activity.chatAdapter.differ.getCurrentList();
                        // Linear scan of the adapter's current list; the first message with a
                        // matching id wins.
                        for (int position = 0; position < items.size(); position++) {
                            if (targetId.equals(((JSONObject) items.get(position)).optString("id"))) {
                                // Places the found message 24 dp from the list's start edge and
                                // stops without reloading.
                                activity.layoutManager.scrollToPositionWithOffset(position, activity.dp(24));
                                return;
                            }
                        }
                        // not loaded yet: reload around the replied message
                        try {
                            // A failure to store the focus id is ignored, and the reload still
                            // runs without it.
                            activity.currentConversation.put("focus_message", targetId);
                        } catch (JSONException ignored) {
                        }
                        activity.loadMessages(false);
                    }
                }
                return;
            }
            case 1: {
                NativeChatActivity activity = adapter.activity;
                activity.toggleSelection(msg);
                return;
            }
            case 2: {
                NativeChatActivity activity = adapter.activity;
                activity.toggleSelection(msg);
                return;
            }
            case 3: {
                NativeChatActivity activity = adapter.activity;
                activity.openConversation(msg);
                return;
            }
            case 4: {
                NativeChatActivity activity = adapter.activity;
                activity.toggleSelection(msg);
                return;
            }
            default: {
                NativeChatActivity activity = adapter.activity;
                activity.openRelationship(msg);
                return;
            }
        }
    }
}

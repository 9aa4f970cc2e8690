/*
 * Dispatches one Consumer value to a NativeChatActivity action chosen by mode. Each mode casts obj
 * to the type that action needs: JSONObject, Consumer, String, Exception or RecordType. The wrong
 * type throws ClassCastException.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class NativeChatConsumer implements Consumer {

    public final NativeChatActivity activity;

    /**
     * 0–12 select the listed cases, and any other value jumps to a message.
     */
    public final int mode;

    public NativeChatConsumer(NativeChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        switch (mode) {
            case 0:
                activity.currentUser = (JSONObject) obj;
                return;
            case 1:
                // The consumer is stored before the picker launches, so the picked URI can reach
                // it. Mode 12 does the same.
                activity.uriCallback = (Consumer) obj;
                activity.contactLauncher.launch(new String[]{"image/*"});
                return;
            case 2:
                JSONObject jSONObject = (JSONObject) obj;
                // Turns a user JSON into a sender-style object. Its id becomes sender_id and its
                // name becomes sender_name.
                activity.openRelationship(ApiClient.jsonOf("sender_id", jSONObject.optString("id"), "sender_name", jSONObject.optString("name")));
                return;
            case 3:
                activity.openAttachment((JSONObject) obj);
                return;
            case 4:
                // An empty target: the current account is saved and the login screen opens for another.
                activity.reauthenticate("", (Consumer) obj);
                return;
            case 5:
                activity.openRelationship((JSONObject) obj);
                return;
            case 6:
                ChatUtils.showLegalDialog(activity, (String) obj);
                return;
            case 7:
                activity.openConversation((JSONObject) obj);
                return;
            case 8:
                activity.handleError((Exception) obj);
                return;
            case 9:
                activity.typingState = (String) obj;
                activity.updatePeerStatus();
                return;
            case 10:
                activity.showTrade((RecordType) obj);
                return;
            case 11:
                activity.currentUser = (JSONObject) obj;
                // After the current user is replaced, every row is rebound so sender-dependent
                // views redraw. Nothing is rebound while the adapter is null.
                ChatAdapter chatAdapter = activity.chatAdapter;
                if (chatAdapter != null) {
                    int iItemCount = chatAdapter.getItemCount();
                    chatAdapter.notifyItemRangeChanged(0, iItemCount);
                    return;
                }
                return;
            case 12:
                activity.uriCallback = (Consumer) obj;
                activity.contactLauncher.launch(new String[]{"image/*"});
                return;
            default:
                // Runs for any mode above 12 and for negative values.
                NativeChatActivity.jumpToMessage(activity, (JSONObject) obj);
        }
    }
}

/*
 * Handles the response to a conversation-list request and opens the conversation whose "id"
 * matches the stored id. It does this only while the activity is resumed, the session generation
 * is unchanged and the same user is signed in. The constructor chosen sets the mode, and the mode
 * decides how errors are handled. Mode 0 drops a failed response silently. Mode 1 reports the
 * error through the activity, but only if the activity is still current.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.Iterator;

import org.json.JSONObject;

public final class ConversationListCallback implements JsonCallback {
    /**
     * Set to 0 by the (activity, int, String, String) constructor and to 1 by the (activity,
     * String, int, String) one, so only the parameter order selects the mode.
     */
    public final int mode;

    public final NativeChatActivity activity;

    public final int groupId;

    public final String accountId;

    public final String conversationId;

    public ConversationListCallback(NativeChatActivity nativeChatActivity, int i, String str, String str2) {
        this.mode = 0;
        this.activity = nativeChatActivity;
        this.groupId = i;
        this.accountId = str;
        this.conversationId = str2;
    }

    public ConversationListCallback(NativeChatActivity nativeChatActivity, String str, int i, String str2) {
        this.mode = 1;
        this.activity = nativeChatActivity;
        this.accountId = str;
        this.groupId = i;
        this.conversationId = str2;
    }

    @Override
    public final void onResult(JSONObject jSONObject, Exception exc) {
        String str = this.conversationId;
        int i4 = this.groupId;
        String str2 = this.accountId;
        NativeChatActivity nativeChatActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (exc != null) {
                    return;
                }
                // Stale responses are ignored, since a changed sessionGeneration or user means the
                // list belongs to an earlier session. If no entry has a matching id, nothing is
                // opened.
                if (nativeChatActivity.resumed && i4 == nativeChatActivity.sessionGeneration && str2.equals(nativeChatActivity.currentUserId())) {
                    Iterator it = NativeChatActivity.toObjectList(jSONObject.optJSONArray("conversations")).iterator();
                    while (it.hasNext()) {
                        JSONObject next = (JSONObject) it.next();
                        if (str.equals(next.optString("id"))) {
                            nativeChatActivity.openConversation(next);
                            return;
                        }
                    }
                }
                return;
            default:
                // Makes the same freshness checks as mode 0 but before the error test, so errors
                // from a stale request are dropped instead of reported.
                if (nativeChatActivity.resumed && str2.equals(nativeChatActivity.currentUserId()) && nativeChatActivity.sessionGeneration == i4) {
                    if (exc != null) {
                        nativeChatActivity.handleError(exc);
                        return;
                    }
                    Iterator it2 = NativeChatActivity.toObjectList(jSONObject.optJSONArray("conversations")).iterator();
                    while (it2.hasNext()) {
                        JSONObject next2 = (JSONObject) it2.next();
                        if (str.equals(next2.optString("id"))) {
                            nativeChatActivity.openConversation(next2);
                            return;
                        }
                    }
                }
                return;
        }
    }
}

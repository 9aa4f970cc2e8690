/*
 * Merges a fetched message batch into the activity's message list, but only while the request it
 * answers is still current. Five values given at construction are compared with the activity's
 * requestGeneration, sessionGeneration, current user id, eventSeq and pageIndex. Any mismatch, an
 * error or a missing messages array drops the response. Some local messages are removed, and the
 * rest are merged with the server messages through ChatUtils.mergeMessages. Hidden messages for
 * chatKey are then filtered out and the list is re-rendered.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagesCallback implements JsonCallback {
    public final NativeChatActivity activity;
    public final int epoch;
    public final int generation;
    public final String conversationId;
    public final long sessionId;
    public final int mode;
    public final String chatKey;
    public final JSONArray pendingIds;

    public MessagesCallback(NativeChatActivity activity, int epoch, int generation, String conversationId, long sessionId, int mode, String chatKey, JSONArray pendingIds) {
        this.activity = activity;
        this.epoch = epoch;
        this.generation = generation;
        this.conversationId = conversationId;
        this.sessionId = sessionId;
        this.mode = mode;
        this.chatKey = chatKey;
        this.pendingIds = pendingIds;
    }

    @Override
    public final void onResult(JSONObject messageBatch, Exception error) {
        if (error != null) {
            return;
        }
        if (epoch == activity.requestGeneration && generation == activity.sessionGeneration && conversationId.equals(activity.currentUserId()) && sessionId == activity.eventSeq && mode == activity.pageIndex) {
            JSONArray messages = messageBatch.optJSONArray("messages");
            if (messages != null) {
                NativeChatActivity chatActivity = activity;
                SavedAccountStore localStore = chatActivity.messageCache;
                ArrayList localList = chatActivity.messages;
                HashSet<String> pendingSet = new HashSet<>();
                for (int j = 0; j < pendingIds.length(); j++) {
                    pendingSet.add(pendingIds.optString(j));
                }
                ArrayList filteredLocal = new ArrayList();
                for (int j = 0, n = localList.size(); j < n; j++) {
                    JSONObject message = (JSONObject) localList.get(j);
                    // Keeps a local message unless it has no local_status and its id is in
                    // pendingSet. For example, {id:"a"} with "a" pending is dropped, while
                    // {id:"a", local_status:...} is kept.
                    if (!(!message.has("local_status") && pendingSet.contains(message.optString("id")))) {
                        filteredLocal.add(message);
                    }
                }
                ArrayList mergedList = ChatUtils.mergeMessages(filteredLocal, messages, conversationId, false);
                activity.messages = localStore.filterHiddenMessages(chatKey, mergedList);
                activity.refreshMessages(false);
            }
        }
    }
}

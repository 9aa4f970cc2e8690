/*
 * Applies the JSON result of a chat load request to NativeChatActivity. The request's captured
 * generation, token, user, session and event numbers are first checked against the activity, so a
 * stale result is dropped or turned into a new reload. An empty conversation id means the result
 * is the conversation list. Otherwise the returned messages are merged, filtered and handed to the
 * adapter's differ, with ChatLoadResultRunnable carrying the scroll anchor so it can run after the
 * diff. Finally, pending ids that the page did not return are requested as snapshots through
 * MessagesCallback.
 */
package app.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageLoadCallback implements JsonCallback {
    public final NativeChatActivity activity;
    public final int requestType;
    /**
     * Must equal syncState.generation while syncState.active is set, or the result is ignored.
     */
    public final long token;
    public final String userId;
    public final int sequence;
    /**
     * Compared with activity.eventSeq, so any event recorded after the request began forces a
     * fresh reload.
     */
    public final long loadId;
    public final boolean refresh;
    public final String focusMessageId;
    public final String conversationId;
    public final boolean anchorFlag;
    public final RenderTimingSampler resultHandler;
    /**
     * Ids of locally pending messages; those missing from the loaded page are fetched as
     * snapshots.
     */
    public final JSONArray pendingIds;

    public MessageLoadCallback(
            NativeChatActivity activity,
            int requestType,
            long token,
            String userId,
            int sequence,
            long loadId,
            boolean refresh,
            String focusMessageId,
            String conversationId,
            boolean anchorFlag,
            RenderTimingSampler resultHandler,
            JSONArray pendingIds) {
        this.activity = activity;
        this.requestType = requestType;
        this.token = token;
        this.userId = userId;
        this.sequence = sequence;
        this.loadId = loadId;
        this.refresh = refresh;
        this.focusMessageId = focusMessageId;
        this.conversationId = conversationId;
        this.anchorFlag = anchorFlag;
        this.resultHandler = resultHandler;
        this.pendingIds = pendingIds;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
            NativeChatActivity activity = this.activity;
            int requestType = this.requestType;
            long token = this.token;
            String userId = this.userId;
            int sequence = this.sequence;
            long loadId = this.loadId;
            boolean refresh = this.refresh;
            String focusMessageId = this.focusMessageId;
            String conversationId = this.conversationId;
            boolean anchorFlag = this.anchorFlag;
            RenderTimingSampler resultHandler = this.resultHandler;
            JSONArray pendingIds = this.pendingIds;
            // A newer request generation has started, so this result is dropped without touching
            // any activity state.
            if (requestType != activity.requestGeneration) {
                return;
            }
            // Only the request that is still pending with this token may apply its result.
            synchronized (activity.syncState) {
                if (!activity.syncState.active || token != activity.syncState.generation) {
                    return;
                }
                // Clearing active here means a second delivery with the same token fails the check
                // above.
                activity.syncState.active = false;
            }
            activity.loadingEarlier = false;
            // A load queued while this one ran is replayed 150 ms later, and removing earlier
            // posts first leaves only one reload pending.
            if (activity.pendingLoadAfterRefresh) {
                activity.pendingLoadAfterRefresh = false;
                activity.uiHandler.removeCallbacks(activity.reloadRunnable);
                activity.uiHandler.postDelayed(activity.reloadRunnable, 150L);
            }
            // The user or session changed after the request was sent, so a reload is posted
            // instead of applying the data.
            if (!userId.equals(activity.currentUserId()) || sequence != activity.sessionGeneration) {
                activity.uiHandler.post(activity.reloadRunnable);
                return;
            }
            if (loadId != activity.eventSeq) {
                activity.uiHandler.post(activity.reloadRunnable);
                return;
            }
            // On failure a refresh turns the earlier-messages button back into a retry button, and
            // dropping focus_message stops the next load from repeating the focus jump.
            if (error != null) {
                if (refresh && activity.loadEarlierButton != null) {
                    activity.loadEarlierButton.setText("加载失败，点击重试");
                    activity.loadEarlierButton.setEnabled(true);
                }
                if (!focusMessageId.isEmpty() && activity.currentConversation != null) {
                    activity.currentConversation.remove("focus_message");
                }
                activity.handleError(error);
                return;
            }
            activity.showError("");
            // An empty conversation id marks a conversation-list load. The list is merged with
            // pending conversations, rendered and prefetched, and then serialized for a ChatTask
            // on the I/O executor.
            if (conversationId.isEmpty()) {
                activity.updateServiceRole(data);
                activity.actionCount++;
                activity.conversations = activity.mergePendingConversations(
                        NativeChatActivity.toObjectList(data.optJSONArray("conversations")));
                activity.renderConversationList();
                activity.prefetchConversations();
                String conversationJson = new JSONArray(activity.conversations).toString();
                activity.ioExecutor.execute(new ChatTask(activity, 7, userId, conversationJson));
                return;
            }
            JSONArray loaded = data.optJSONArray("messages");
            // No messages array means nothing is applied, but syncState and loadingEarlier have
            // already been reset above.
            if (loaded == null) {
                return;
            }
            if (!refresh) {
                activity.pendingSequence = sequence;
            }
            // A full page of exactly 100 means older messages may exist. For example, 100 returned
            // sets initialLoad true and 37 sets it false. This is decided only on refresh or on
            // the first page.
            if (refresh || activity.messages.isEmpty()) {
                activity.initialLoad = loaded.length() == 100;
            }
            // The anchor is captured before the list changes so the post-diff runnable can restore
            // scrolling. The position may be -1, which gives an empty anchor id, and a view that
            // is not laid out gives a top of 0.
            int anchorPosition = activity.layoutManager.findFirstVisibleItemPosition();
            View anchorView = activity.layoutManager.findViewByPosition(anchorPosition);
            int anchorTop = anchorView == null ? 0 : anchorView.getTop();
            String anchorId = anchorPosition >= 0 && anchorPosition < activity.chatAdapter.differ.getCurrentList().size()
                    ? ChatUtils.getConversationKey(activity.chatAdapter.differ.getCurrentList().get(anchorPosition))
                    : "";
            // A focused load starts from an empty list instead of merging into the current one,
            // and it keeps the earlier-messages button enabled. Unlike the error path, this branch
            // does not null-check currentConversation.
            if (!focusMessageId.isEmpty()) {
                activity.messages = new ArrayList<>();
                activity.currentConversation.remove("focus_message");
                activity.initialLoad = true;
            }
            // The merge receives !refresh as its last argument, and hidden or recalled messages
            // are filtered afterward per conversation.
            activity.messages = activity.messageCache.filterHiddenMessages(
                    conversationId,
                    ChatUtils.mergeMessages(activity.messages, loaded, userId, !refresh));
            // At 900 or more messages paging stops. For example, 900 held after a full page turns
            // initialLoad false, so the button shows the search hint and is disabled.
            if (activity.messages.size() >= 900) {
                activity.initialLoad = false;
            }
            // A copy is stored so that later replacement of activity.messages does not change this
            // snapshot.
            activity.pendingMessages.put(conversationId, new ArrayList<>(activity.messages));
            ArrayList<JSONObject> visible = activity.visibleMessages();
            // The differ commits asynchronously, and the runnable runs only after the list is
            // applied, using the anchor captured above.
            activity.chatAdapter.differ.submitList(
                    visible,
                    new ChatLoadResultRunnable(
                            activity,
                            sequence,
                            focusMessageId,
                            visible,
                            refresh,
                            anchorId,
                            anchorTop,
                            anchorFlag,
                            resultHandler,
                            userId));
            activity.loadEarlierButton.setText(activity.initialLoad
                    ? "查看更早消息"
                    : activity.messages.size() >= 900
                    ? "更多记录请使用聊天记录搜索"
                    : "已显示全部历史消息");
            activity.loadEarlierButton.setEnabled(activity.initialLoad);
            // The cache is saved under currentConversationId(), not under the conversationId
            // captured with the request.
            activity.saveMessageCache(activity.currentConversationId(), activity.messages);
            // The incremented page index is also handed to the snapshot callback.
            int nextPageIndex = activity.pageIndex + 1;
            activity.pageIndex = nextPageIndex;
            Set<String> loadedIds = new HashSet<>();
            for (int index = 0; index < loaded.length(); ++index) {
                loadedIds.add(loaded.optJSONObject(index).optString("id"));
            }
            // Keeps the order of pendingIds, including duplicates, and drops any id the page
            // returned.
            JSONArray missingIds = new JSONArray();
            for (int index = 0; index < pendingIds.length(); ++index) {
                if (!loadedIds.contains(pendingIds.optString(index))) {
                    missingIds.put(pendingIds.optString(index));
                }
            }
            // Request snapshots for pending messages that this page did not return.
            if (!refresh && focusMessageId.isEmpty() && missingIds.length() > 0 && missingIds.length() <= 1000) {
                // Only non-refresh, non-focus loads with 1 to 1000 missing ids post here. For
                // example, 3 pending ids with 2 returned sends a single id.
                activity.api.post("POST", "/chat/conversations/" + conversationId + "/snapshots",
                        ApiClient.jsonOf("ids", missingIds),
                        new MessagesCallback(activity, requestType, sequence, userId, loadId, nextPageIndex, conversationId, missingIds));
            }
    }
}

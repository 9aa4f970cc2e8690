/*
 * Applies a finished message load on the UI thread, and drops it if requestId no longer equals the
 * activity's sessionGeneration. It then picks one scroll action in priority order: the message
 * whose id is messageId, else the message whose conversation key equals key, else a jump to the
 * latest message, else the scroll-to-latest button if the list is not at the bottom. Finally it
 * starts draw timing for a non-empty list and marks the conversation read unless a specific
 * message was targeted.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Applies a finished message load on the UI thread, provided it is still the current load:
 * restores the scroll position and hands the loaded list to the render-timing sampler.
 */
public final class ChatLoadResultRunnable implements Runnable {
    public final NativeChatActivity activity;
    public final int requestId;
    public final String messageId;
    public final ArrayList messages;
    public final boolean matchByKey;
    public final String key;
    public final int position;
    public final boolean showEmptyHint;
    public final RenderTimingSampler callback;
    public final String nextBefore;

    public ChatLoadResultRunnable(
            NativeChatActivity activity,
            int requestId,
            String messageId,
            ArrayList messages,
            boolean matchByKey,
            String key,
            int position,
            boolean showEmptyHint,
            RenderTimingSampler callback,
            String nextBefore) {
        this.activity = activity;
        this.requestId = requestId;
        this.messageId = messageId;
        this.messages = messages;
        this.matchByKey = matchByKey;
        this.key = key;
        this.position = position;
        this.showEmptyHint = showEmptyHint;
        this.callback = callback;
        this.nextBefore = nextBefore;
    }

    @Override
    public final void run() {
        NativeChatActivity activity = this.activity;
        if (requestId != activity.sessionGeneration) return;
        if (!messageId.isEmpty()) {
            int i = 0;
            // Linear search by id, offset 20 dp from the top. If no message matches, the scroll
            // position is left as it was.
            for (int size = messages.size(); i < size; i++) {
                if (messageId.equals(((JSONObject)messages.get(i)).optString("id"))) {
                    activity.layoutManager.scrollToPositionWithOffset(i, activity.dp(20));
                    break;
                }
            }
        } else if (matchByKey) {
            int i = 0;
            for (int size = messages.size(); i < size; i++) {
                if (ChatUtils.getConversationKey((JSONObject)messages.get(i)).equals(key)) {
                    // Here position is passed as the pixel offset of the matched row, not as an
                    // index.
                    activity.layoutManager.scrollToPositionWithOffset(i, position);
                    break;
                }
            }
        } else if (showEmptyHint) {
            activity.scrollToLatest(false);
        } else if (!activity.isAtBottom()) {
            activity.scrollToLatestButton.setVisibility(0);
        }

        // An empty result or a null sampler skips timing. ChatStateCheck receives requestId, the
        // activity and nextBefore.
        if (!messages.isEmpty() && callback != null) {
            callback.awaitDraw(activity.messageList, "network", new ChatStateCheck(requestId, activity, nextBefore));
        }
        // Only a load that targets no message marks the conversation read.
        if (messageId.isEmpty()) activity.markRead();
    }
}

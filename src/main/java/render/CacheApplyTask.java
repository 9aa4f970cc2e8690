package render;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

/**
 * Shows the messages read from the disk cache for a conversation just opened. They are used only
 * while the same user still has the same conversation open with nothing in memory yet: no local
 * change since the read (eventSeq), and no page from the server for this session.
 */
public final class CacheApplyTask implements Runnable {
    public final NativeChatActivity activity;
    public final String userId;
    public final int sessionGeneration;
    public final ArrayList messages;
    public final long eventSeq;
    public final String conversationId;

    public CacheApplyTask(NativeChatActivity activity, String userId, int sessionGeneration, ArrayList messages, long eventSeq, String conversationId) {
        this.activity = activity;
        this.userId = userId;
        this.sessionGeneration = sessionGeneration;
        this.messages = messages;
        this.eventSeq = eventSeq;
        this.conversationId = conversationId;
    }

    @Override
    public final void run() {
        NativeChatActivity activity = this.activity;
        if (messages.isEmpty() || activity.isDestroyed() || !userId.equals(activity.currentUserId())
                || sessionGeneration != activity.sessionGeneration || !conversationId.equals(activity.currentConversationId())
                || eventSeq != activity.eventSeq || activity.pendingSequence == sessionGeneration || !activity.messages.isEmpty()) {
            return;
        }
        activity.messages = activity.messageCache.filterHiddenMessages(conversationId, messages);
        activity.renderMessages("cache", true);
    }
}

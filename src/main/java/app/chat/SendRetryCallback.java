/*
 * Continues a sequential forward of messages one request at a time, passing sentIds and the
 * message list unchanged from step to step while only index advances.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * One step in a sequential forward: on success it records the id, drops its request id from
 * idGenerators and continues with index + 1. Any error ends the chain and notifies the user.
 */
public final class SendRetryCallback implements JsonCallback {
    public final NativeChatActivity activity;
    public final ActionConsumer3 notifier;
    /**
     * Collects ids of messages whose send succeeded, shared by every step of one forward.
     */
    public final HashSet sentIds;
    public final String messageId;
    public final ArrayList messages;
    public final int index;
    public final String targetId;
    public final int targetType;
    public final boolean merged;

    public SendRetryCallback(NativeChatActivity activity, ActionConsumer3 notifier, HashSet sentIds, String messageId, ArrayList messages, int index, String targetId, int targetType, boolean merged) {
        this.activity = activity;
        this.notifier = notifier;
        this.sentIds = sentIds;
        this.messageId = messageId;
        this.messages = messages;
        this.index = index;
        this.targetId = targetId;
        this.targetType = targetType;
        this.merged = merged;
    }

    @Override // app.chat.JsonCallback
    public final void onResult(JSONObject result, Exception error) {
        ActionConsumer3 notifier = this.notifier;
        if (error != null) {
            // On failure the id is neither added to sentIds nor removed from idGenerators, and no
            // further step starts.
            notifier.accept("发送未完成，可重试；已成功的消息不会重复发送。");
            return;
        }
        HashSet sentIds = this.sentIds;
        String messageId = this.messageId;
        // Recorded before forwardNext runs, so the next step already sees this id as sent.
        sentIds.add(messageId);
        NativeChatActivity activity = this.activity;
        activity.idGenerators.remove(messageId);
        int index = this.index;
        // Example: after index 2 succeeds the chain calls forwardNext with 3, carrying the same
        // target, type, merged flag and notifier.
        activity.forwardNext(this.messages, index + 1, sentIds, this.targetId, this.targetType, this.merged, notifier);
    }
}

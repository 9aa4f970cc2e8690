package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Reply to the friend-request count. It is kept only while it answers the newest fetch for the
 * same account; the count then feeds the contacts tab's badge and the
 * contacts menu's 新朋友 badge. Errors keep the last count.
 */
public final class ResponseHandler2 implements JsonCallback {
    public final NativeChatActivity activity;
    public final int generation;
    public final int requestGeneration;
    public final String userId;

    public ResponseHandler2(NativeChatActivity activity, int generation, int requestGeneration, String userId) {
        this.activity = activity;
        this.generation = generation;
        this.requestGeneration = requestGeneration;
        this.userId = userId;
    }

    @Override
    public final void onResult(JSONObject json, Exception error) {
        NativeChatActivity activity = this.activity;
        if (error != null || generation != activity.contactsGeneration || requestGeneration != activity.requestGeneration
                || !userId.equals(activity.currentUserId())) {
            return;
        }
        activity.friendRequestCount = Math.max(0, json.optInt("count"));
        if (activity.badgeView != null) {
            activity.badgeView.setCount(activity.friendRequestCount);
        }
        ContactsPanel panel = activity.contactPicker;
        if (panel != null && panel.requestCount != activity.friendRequestCount) {
            panel.requestCount = activity.friendRequestCount;
            panel.adapter.notifyItemChanged(0);
        }
    }
}

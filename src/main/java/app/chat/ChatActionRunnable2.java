/*
 * Forwards a stored JSON message through the chat activity when run; both kind branches make the
 * same forwardMessage call, so kind does not change the outcome.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ChatActionRunnable2 implements Runnable {
    public final int kind;
    public final NativeChatActivity activity;
    public final JSONObject payload;

    public ChatActionRunnable2(NativeChatActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        int kind = this.kind;
        JSONObject payload = this.payload;
        NativeChatActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.forwardMessage(payload);
                break;
            default:
                activity.forwardMessage(payload);
                break;
        }
    }
}

/*
 * Runs self-rescheduling poll loops on the activity's UI handler. Kind 0 checks for calls every
 * 2.5 seconds, and other kinds send a presence heartbeat every 15 seconds. A run that finds the
 * activity not resumed or no current user returns without re-posting, which ends that loop.
 */
package app.chat;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

public final class PresenceRunnable implements Runnable {
    public final int kind;
    public final NativeChatActivity activity;

    public PresenceRunnable(NativeChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                NativeChatActivity chatActivity = activity;
                if (!chatActivity.resumed || chatActivity.currentUser == null) {
                    break;
                }
                // While a call poll is in flight, a new tick only sets callPollQueued rather than
                // sending a second request, and no poll is sent while a call is active. The
                // request passes sessionGeneration and the user id to its dispatcher.
                if (chatActivity.callPollInFlight) {
                    chatActivity.callPollQueued = true;
                }
                if (!CallActivity.callActive && !chatActivity.callPollInFlight) {
                    chatActivity.callPollInFlight = true;
                    String uid = chatActivity.currentUserId();
                    int r = chatActivity.sessionGeneration;
                    chatActivity.apiClient2.get("/chat/calls", new ResponseDispatcher2(this, r, uid, 3));
                }
                chatActivity.uiHandler.postDelayed(this, 2500);
                break;
            }
            default: {
                NativeChatActivity chatActivity = activity;
                if (!chatActivity.resumed || chatActivity.currentUser == null) {
                    break;
                }
                // presenceVersion and presenceRequestId are both pre-incremented, so each
                // heartbeat carries a larger version than the last and each presence fetch gets a
                // new id for its dispatcher. Messages and friend requests are reloaded on the same
                // 15-second beat.
                chatActivity.api.post("POST", "/chat/presence", ApiClient.jsonOf("tab", chatActivity.tabSessionId, "active", true, "version", ++chatActivity.presenceVersion), new EmptyResultCallback(1));
                String uid = chatActivity.currentUserId();
                int r = ++chatActivity.presenceRequestId;
                chatActivity.api.get("/chat/presence", new ResponseDispatcher2(chatActivity, r, uid, 2));
                chatActivity.loadMessages(false);
                chatActivity.loadFriendRequests();
                chatActivity.uiHandler.postDelayed(this, 15000);
                break;
            }
        }
    }
}

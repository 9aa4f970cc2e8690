/*
 * Runs one of several call-screen actions against a CallActivity. An integer code fixed at
 * construction picks the action, so the runnable can be posted and run later. Code 0 restarts an
 * ended call in place, code 1 leaves for the chat screen, and code 2 re-posts itself as code 3 on
 * the activity's main handler. Codes 3 and 4 end the call with different user messages, and any
 * other code sends ICE candidates.
 */
package app.chat;

import android.content.Intent;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

public final class CallActionRunnable implements Runnable {
    public final int action;
    public final CallActivity activity;

    public CallActionRunnable(CallActivity callActivity, int i) {
        this.action = i;
        this.activity = callActivity;
    }

    @Override
    public final void run() {
        int i = this.action;
        CallActivity callActivity = this.activity;
        switch (i) {
            case 0:
                // Reset the call state and start over.
                if (callActivity.ended && !callActivity.destroyed && !callActivity.conversation.isEmpty()) {
                    // The restart runs only when the last call has ended, the activity is not
                    // destroyed and a conversation id is known; in any other case the action does
                    // nothing.
                    callActivity.ended = false;
                    callActivity.incoming = false;
                    callActivity.connected = false;
                    callActivity.answered = false;
                    callActivity.callListRequested = false;
                    callActivity.answerSent = false;
                    callActivity.pendingConfigRetry = false;
                    callActivity.pendingAnswer = false;
                    callActivity.muted = false;
                    callActivity.cameraOn = true;
                    callActivity.localLarge = false;
                    callActivity.callId = "";
                    callActivity.config = null;
                    callActivity.startTime = 0L;
                    callActivity.lastPollTime = 0L;
                    callActivity.networkLostAt = 0L;
                    callActivity.configRequestTime = 0L;
                    // The two request counters are incremented, not reset, so each restart gets
                    // values different from those of the previous call.
                    callActivity.requestId++;
                    callActivity.relationshipRequestId++;
                    callActivity.relationshipQueried = false;
                    callActivity.peerPortrait = "";
                    callActivity.nextRelationshipQueryAt = 0L;
                    // callView is cleared before buildUi so the screen is rebuilt with the reset
                    // state, and the preview portrait is then reloaded into portraitView at size
                    // 256.
                    callActivity.callView = null;
                    callActivity.buildUi();
                    callActivity.portraitLoader.loadIntoView(callActivity.portraitView, callActivity.previewPortrait, 256, false);
                    // Fetches the current user again; a ResponseHandler with code 2 handles the
                    // reply.
                    callActivity.api.get("/chat/me", new ResponseHandler(2, callActivity));
                    return;
                }
                return;
            case 1:
                // The activity finishes in either case, but the chat screen opens only when a
                // conversation id exists, with owner and conversation passed as extras.
                if (!callActivity.conversation.isEmpty()) {
                    callActivity.startActivity(new Intent(callActivity, NativeChatActivity.class).addFlags(603979776).putExtra("callChatOwner", callActivity.owner).putExtra("callChatId", callActivity.conversation));
                }
                callActivity.finish();
                return;
            case 2:
                // Code 2 does no work itself: it posts a new code-3 runnable, so the hangup runs
                // as a later message on mainHandler.
                callActivity.mainHandler.post(new CallActionRunnable(callActivity, 3));
                return;
            case 3:
                boolean z = CallActivity.callActive;
                callActivity.endWithReason("hangup", "通话已结束");
                return;
            case 4:
                boolean z2 = CallActivity.callActive;
                callActivity.endWithReason("hangup", "通话被其他音频或电话中断");
                return;
            default:
                boolean z3 = CallActivity.callActive;
                // Any code above 4 falls through to here and pushes the activity's pending ICE
                // candidates.
                callActivity.sendIceCandidates();
                return;
        }
    }
}

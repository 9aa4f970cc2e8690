/*
 * Handles the JSON reply to a lookup request for a chat activity, choosing its behaviour by kind.
 * Kind 0 scans the returned calls for a ringing call whose id matches the payload's callId and
 * whose callee is the owner, then opens CallActivity for it as an incoming call. If no such call
 * is found, it shows a toast. Any other kind scans the returned conversations for the payload's
 * conversationId and opens the matching row.
 */
package app.chat;

import android.content.Intent;
import android.widget.Toast;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CallLookupCallback implements JsonCallback {
    /**
     * Selects the branch in onResult: 0 means a call lookup, and any other value means a
     * conversation lookup.
     */
    public final int kind;
    public final NativeChatActivity activity;
    public final String ownerId;
    public final int requestId;
    public final JSONObject payload;
    public CallLookupCallback(NativeChatActivity activity, String ownerId, int requestId, JSONObject payload, int kind) { this.kind = kind; this.activity = activity; this.ownerId = ownerId; this.requestId = requestId; this.payload = payload; }
    /**
     * Errors are dropped silently. A result is applied only if the activity is active, the user is
     * unchanged and sessionGeneration still equals the serial captured for this request. Otherwise the
     * reply is stale and ignored.
     */
    @Override public final void onResult(JSONObject json, Exception error) {
        switch(kind) {
            case 0: if (error == null) {
                if (activity.resumed && ownerId.equals(activity.currentUserId()) && activity.sessionGeneration == requestId) {
                    ArrayList calls = NativeChatActivity.toObjectList(json.optJSONArray("calls"));
                    String expectedId = payload.optString("callId");
                    for (Object x : calls) {
                        JSONObject row = (JSONObject)x;
                        if (expectedId.equals(row.optString("id")) && "ringing".equals(row.optString("state")) && ownerId.equals(row.optString("callee"))) {
                            // When a call screen is already active nothing new is started, but the
                            // return still runs, so the toast below is skipped.
                            if (!CallActivity.callActive) activity.startActivity(new Intent(activity, CallActivity.class).putExtra("owner", ownerId).putExtra("incoming", row.optString("id")));
                            return;
                        }
                    }
                    // Reached only after no row matched all three tests. Duration 0 is
                    // Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "通话已结束", 0).show();
                }
            }
            break;
            default: if (error == null) {
                if (activity.resumed && ownerId.equals(activity.currentUserId()) && activity.sessionGeneration == requestId) {
                    ArrayList rows = NativeChatActivity.toObjectList(json.optJSONArray("conversations"));
                    String expectedId = payload.optString("conversationId");
                    for (Object x : rows) {
                        JSONObject row = (JSONObject)x;
                        // When no conversation id matches, the method ends with no feedback,
                        // unlike the call branch, which shows a toast.
                        if (expectedId.equals(row.optString("id"))) { activity.openConversation(row); return; }
                    }
                }
            }
            break;
        }
    }
}

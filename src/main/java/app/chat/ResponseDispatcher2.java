/*
 * Routes one JSON response to one of four handlers chosen by kind: sent ICE candidates during a
 * call, the peer's profile for the call screen, presence of chat users, and a poll for incoming
 * calls. Every branch compares the stored request id with the owner's current counter, so a late
 * reply to an older request does not update the owner's data. The call-poll branch also clears its
 * in-flight flag and may post the poller again. arg is cast per kind to a candidate array, an
 * image string or a user id.
 */
package app.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.ContactStore;

public final class ResponseDispatcher2 implements JsonCallback {
    public final int kind;
    public final Object target;
    public final int requestId;
    public final Object arg;

    public ResponseDispatcher2(Object target, int requestId, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.arg = arg;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        switch (kind) {
            case 0: {
                CallActivity activity = (CallActivity) target;
                JSONArray candidates = (JSONArray) arg;
                if (activity.isActive() && requestId == activity.requestId) {
                    // iceSent is cleared for any reply to the current request, success or failure,
                    // so another send can start.
                    activity.iceSent = false;
                    if (error == null) {
                        // On success, each candidate in this batch is removed from the pending map
                        // by its key, and sendIceCandidates is called again to handle any
                        // candidates still pending.
                        ContactStore pendingCandidates = activity.iceCandidates;
                        for (int index = 0; index < candidates.length(); index++) {
                            ((LinkedHashMap) pendingCandidates.candidates)
                                    .remove(ContactStore.keyOf(candidates.optJSONObject(index)));
                        }
                        activity.sendIceCandidates();
                    }
                }
                break;
            }
            case 1: {
                CallActivity activity = (CallActivity) target;
                String imageUrl = (String) arg;
                ImageLoader avatarLoader = activity.portraitLoader;
                if (requestId == activity.relationshipRequestId) {
                    // The query flag is cleared before the lifecycle check, so it resets even if
                    // the activity is finishing or destroyed.
                    activity.relationshipQueried = false;
                    if (!activity.destroyed && !activity.isFinishing()) {
                        if (error != null) {
                            // A failed lookup sets the earliest next attempt to now plus 10 000 ms
                            // on the elapsed-realtime clock, which keeps counting during deep
                            // sleep.
                            activity.nextRelationshipQueryAt = SystemClock.elapsedRealtime() + 10 * 1000L;
                        } else {
                            activity.peerPortrait = imageUrl;
                            String remoteImage = ApiClient.optStringOrEmpty("image", result);
                            // When the server returns no image and arg equals the known peer
                            // avatar URL, the preview image shown before is kept instead of being
                            // blanked.
                            if (remoteImage.isEmpty() && imageUrl.equals(activity.peerAvatarUrl)) {
                                remoteImage = activity.previewPortrait;
                            }
                            activity.previewPortrait = remoteImage;
                            avatarLoader.loadSmall(activity.portraitView, remoteImage, activity.peerPortrait);
                            // The in-call view is updated only when it exists and the portrait key
                            // is non-empty.
                            if (activity.callView != null && !activity.peerPortrait.isEmpty()) {
                                avatarLoader.loadSmall(activity.callView.avatarView, activity.previewPortrait, activity.peerPortrait);
                            }
                            // remark takes priority over name; if both are empty, the titles keep
                            // their old text.
                            activity.peerName = ApiClient.optStringOrEmpty("remark", result);
                            if (activity.peerName.isEmpty()) {
                                activity.peerName = ApiClient.optStringOrEmpty("name", result);
                            }
                            if (!activity.peerName.isEmpty()) {
                                activity.titleLabel.setText(activity.peerName);
                                if (activity.callView != null) {
                                    activity.callView.titleText.setText(activity.peerName);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                NativeChatActivity chatActivity = (NativeChatActivity) target;
                String requestedUserId = (String) arg;
                HashMap presenceCache = chatActivity.peerStatus;
                // All four must hold: the reply is to the current presence request, the activity
                // is resumed, the signed-in user is unchanged and the activity is not busy.
                if (requestId == chatActivity.presenceRequestId && chatActivity.resumed
                        && requestedUserId.equals(chatActivity.currentUserId())
                        && !chatActivity.busy) {
                    // Cached presence is cleared before parsing, so after an error the cache is
                    // empty when updatePeerStatus runs.
                    presenceCache.clear();
                    if (error == null && result != null) {
                        // Shift server-side timestamps onto the local clock.
                        long serverTime = System.currentTimeMillis() - result.optLong("serverTime", System.currentTimeMillis());
                        ArrayList users = NativeChatActivity.toObjectList(result.optJSONArray("users"));
                        for (Object item : users) {
                            JSONObject user = (JSONObject) item;
                            if (!user.isNull("lastSeen")) {
                                try {
                                    user.put("lastSeen", user.optLong("lastSeen") + serverTime);
                                } catch (JSONException convertedLastSeen) {
                                    // Keep raw last-seen value when JSON mutation fails.
                                }
                            }
                            // Users are keyed by id; if an id repeats, the last entry wins.
                            presenceCache.put(user.optString("id"), user);
                        }
                    }
                    chatActivity.updatePeerStatus();
                }
                break;
            }
            default: {
                PresenceRunnable presenceTask = (PresenceRunnable) target;
                String userId = (String) arg;
                NativeChatActivity chatActivity = presenceTask.activity;
                // The in-flight flag is cleared on every reply. The queued flag is read, then
                // reset, so a poll requested during this request is replayed at most once.
                chatActivity.callPollInFlight = false;
                Runnable presencePoller = chatActivity.presenceRunnable;
                Handler uiHandler = chatActivity.uiHandler;
                boolean forcePresenceRefresh = chatActivity.callPollQueued;
                chatActivity.callPollQueued = false;
                if (forcePresenceRefresh && chatActivity.resumed && requestId == chatActivity.sessionGeneration
                        && userId.equals(chatActivity.currentUserId()) && !CallActivity.callActive) {
                    // removeCallbacks before post leaves exactly one pending run of the poller,
                    // bringing the next poll forward instead of adding a second one.
                    uiHandler.removeCallbacks(presencePoller);
                    uiHandler.post(presencePoller);
                }
                // A different session, a switched user, an active call or an error ends handling
                // here; result is read only after this check.
                if (!chatActivity.resumed || requestId != chatActivity.sessionGeneration
                        || !userId.equals(chatActivity.currentUserId())
                        || CallActivity.callActive || error != null) {
                    return;
                }
                JSONObject incomingCall = null;
                JSONArray calls = result.optJSONArray("calls");
                if (calls != null) {
                    for (int index = 0; index < calls.length(); index++) {
                        JSONObject call = calls.optJSONObject(index);
                        // The first call whose callee is this user and whose state is ringing is
                        // taken; an empty user id never matches.
                        if (call != null && !userId.isEmpty() && userId.equals(call.optString("callee"))
                                && "ringing".equals(call.optString("state"))) {
                            incomingCall = call;
                            break;
                        }
                    }
                }
                if (incomingCall != null) {
                    // Before the call screen opens, any voice recording is closed, playback is
                    // stopped and the voice button label is reset.
                    if (chatActivity.voiceRecorder != null) {
                        chatActivity.voiceRecorder.close();
                    }
                    chatActivity.voiceRecording = false;
                    if (chatActivity.voiceButton != null) {
                        chatActivity.voiceButton.setText("按住说话");
                    }
                    if (chatActivity.audioPlayer != null) {
                        chatActivity.audioPlayer.stop();
                    }
                    String incomingCallId = incomingCall.optString("id");
                    // CallActivity receives the user id as owner and the call id as incoming.
                    chatActivity.startActivity(new Intent(chatActivity, CallActivity.class)
                            .putExtra("owner", userId).putExtra("incoming", incomingCallId));
                }
            }
        }
    }
}

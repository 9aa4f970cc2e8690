/*
 * Handles the call server's JSON replies for a CallActivity. The mode picks one of three reply
 * kinds: a polled call list, the result of creating a call, or the call service configuration.
 * Each branch first checks that the activity is still active and that the stored sessionId equals
 * the activity's current requestId. Replies to superseded requests are dropped this way. The
 * configuration reply starts the audio session, the foreground service and a WebRtcCallSession,
 * then either creates a local offer or applies the stored remote offer. Later poll replies feed in
 * the remote answer and ICE candidates, and end the call when the server reports it over or moved.
 */
package app.chat;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import app.audio.RingtoneHelper;
import app.chat.widget.CallRef;
import data.ContactStore;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.CallForegroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;

/**
 * One callback type serves all three request kinds, so the mode given at construction decides
 * which reply format onResult expects.
 */
public final class CallSignalHandler implements JsonCallback {
    public final int mode;
    public final CallActivity activity;
    /**
     * Snapshot of the activity's requestId when the request was made; a later mismatch means this
     * reply belongs to an older request.
     */
    public final int sessionId;

    public CallSignalHandler(CallActivity activity, int sessionId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final void onResult(JSONObject object, Exception failure) {
        // 0: polled call list, 1: created call, other: call service configuration
        switch (mode) {
            case 0:
                CallActivity value1 = activity;
                int value2 = sessionId;
                // Cleared unconditionally, even when the reply is then ignored as stale.
                value1.callListRequested = false;
                if (value1.isActive() && value2 == value1.requestId) {
                    // Only the first matching reply after waiting was set posts a
                    // DeferredActionTask, with the same request id, to the main handler.
                    if (value1.waiting) {
                        value1.waiting = false;
                        value1.mainHandler.post(new DeferredActionTask(value1, value2, 0));
                    }
                    if (failure != null) {
                        // Only an HTTP 401 ends the call; any other failure returns without
                        // touching lastPollTime or the call state.
                        if (failure instanceof HttpStatusException && ((HttpStatusException) failure).statusCode == 401) {
                            value1.endWithReason("failed", "登录已失效");
                        }
                        return;
                    }
                    // Recorded only for successful, current replies.
                    value1.lastPollTime = SystemClock.elapsedRealtime();
                    // With no call id yet, there is nothing to look up in the list.
                    if (value1.callId.isEmpty()) {
                        return;
                    }
                    JSONArray array = object.optJSONArray("calls");
                    JSONObject item = null;
                    if (array != null) {
                        // Linear search for the entry whose id equals callId; the first match wins
                        // and non-object entries are skipped.
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject candidate = array.optJSONObject(index);
                            if (candidate != null && value1.callId.equals(candidate.optString("id"))) {
                                item = candidate;
                                break;
                            }
                        }
                    }
                    // A missing entry, including a missing calls array, is treated as the call
                    // having ended or been handled on another device.
                    if (item == null) {
                        value1.finishCall("通话已结束或已在其他设备处理");
                        return;
                    }
                    String value3 = value1.owner;
                    // The owner must be the caller or the callee of the listed call; an empty
                    // owner always fails this test.
                    if (value3.isEmpty() || (!value3.equals(item.optString("caller")) && !value3.equals(item.optString("callee")))) {
                        value1.finishCall("通话权限已变更");
                        return;
                    }
                    value1.config = item;
                    // Any kind other than exactly "video", including a missing one, is treated as
                    // audio.
                    value1.kind = "video".equals(item.optString("kind")) ? "video" : "audio";
                    value1.title = item.optString("peerName", "期聊通话");
                    // A known peerName takes precedence over the server's title in the header.
                    value1.titleLabel.setText(value1.peerName.isEmpty() ? value1.title : value1.peerName);
                    value1.titleView.setText("video".equals(value1.kind) ? "视频通话" : "语音通话");
                    value1.onCallEvent(item);
                    value1.conversation = item.optString("conversation");
                    // An ended state is checked before every later step and shows the server's
                    // reason, or a default message.
                    if ("ended".equals(item.optString("state"))) {
                        value1.finishCall(item.optString("reason", "通话已结束"));
                        return;
                    }
                    // For an incoming call, an active state not owned here means it was answered
                    // on another device.
                    if (value1.incoming && "active".equals(item.optString("state")) && !item.optBoolean("owned")) {
                        value1.finishCall("已在其他设备接听");
                        return;
                    }
                    // While an incoming call is unanswered and unconnected, each poll shows the
                    // answer button and relabels hangup as reject.
                    if (value1.incoming && !value1.answered && !value1.connected) {
                        value1.statusLabel.setText("video".equals(value1.kind) ? "邀请你视频通话" : "邀请你语音通话");
                        value1.answerButton.setVisibility(View.VISIBLE);
                        value1.hangupButton.setText("拒绝");
                        // The ringtone is started only while the activity is resumed and no
                        // ringtone is stored; a null result from RingtoneManager leaves the field
                        // null, so a later poll tries again.
                        if (value1.ringtone == null && value1.resumed) {
                            try {
                                Ringtone value4 = RingtoneManager.getRingtone(value1, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                                value1.ringtone = value4;
                                if (value4 != null) {
                                    value4.setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                            .build());
                                    // Looping is set through the helper only on API 28 and above.
                                    if (Build.VERSION.SDK_INT >= 28) RingtoneHelper.setLooping(value1.ringtone);
                                    value1.ringtone.play();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // On the caller side, the first poll carrying a non-empty answer applies it;
                    // answerSent stops later polls from applying it again.
                    if (!value1.incoming && value1.session != null && !value1.answerSent && !ApiClient.optStringOrEmpty("answer", item).isEmpty()) {
                        value1.answerSent = true;
                        value1.statusLabel.setText("正在连接…");
                        WebRtcCallSession value5 = value1.session;
                        String value6 = item.optString("answer");
                        // started is a second guard, so the remote answer is set at most once and
                        // never on a closed session.
                        if (!value5.closed && !value5.started) {
                            value5.started = true;
                            PeerConnection value7 = value5.peerConnection;
                            DeferredRunner value8 = new DeferredRunner(value5, 0);
                            // ContactStore wraps the session and the DeferredRunner as the
                            // observer passed to setRemoteDescription.
                            ContactStore value9 = new ContactStore(value5, null, value8, false, 10);
                            SessionDescription value10 = new SessionDescription(SessionDescription.Type.ANSWER, value6);
                            value7.setRemoteDescription(value9, value10);
                        }
                    }
                    // Remote ICE candidates from every successful poll go to the session;
                    // parseCandidates receives null when the array is absent.
                    if (value1.session != null) {
                        value1.session.addRemoteCandidates(value1.iceCandidates.parseCandidates(item.optJSONArray("iceCandidates")));
                    }
                    // Local candidates are sent after every successful, current poll, whether or
                    // not a session exists.
                    value1.sendIceCandidates();
                }
                break;
            case 1:
                // A failed request gives a null object and so a null call, which the check below
                // treats as failure.
                JSONObject value11 = object == null ? null : object.optJSONObject("call");
                CallActivity value12 = activity;
                int value13 = sessionId;
                if (value12.isActive() && value13 == value12.requestId) {
                    if (failure != null || value11 == null) {
                        value12.endWithReason("failed", failure == null ? "通话建立失败" : failure.getMessage());
                    } else {
                        // callId is taken from the created call here; the heartbeat URL below
                        // depends on it.
                        value12.config = value11;
                        value12.onCallEvent(value11);
                        value12.callId = value11.optString("id");
                        if (value12.session != null) {
                            value12.session.addRemoteCandidates(value12.iceCandidates.parseCandidates(value11.optJSONArray("iceCandidates")));
                        }
                        value12.sendIceCandidates();
                        value12.lastPollTime = SystemClock.elapsedRealtime();
                        // Incoming calls show that they are connecting; outgoing calls show that
                        // they are waiting for an answer.
                        value12.statusLabel.setText(value12.incoming ? "正在连接…" : "等待对方接听…");
                        // If media connected before this reply arrived, the connection is reported
                        // now with a heartbeat.
                        if (value12.connected) {
                            value12.api.post("POST", "/chat/calls/" + value12.callId + "/heartbeat", ApiClient.jsonOf("connected", Boolean.TRUE), new EmptyResultCallback(0));
                        }
                    }
                } else if (value11 != null && value11.optBoolean("owned")) {
                    value12.api.post("POST", "/chat/calls/" + value11.optString("id") + "/end", ApiClient.jsonOf("reason", "hangup"), new EmptyResultCallback(0));
                }
                break;
            default:
                boolean value14 = CallActivity.callActive;
                JSONObject value15 = object;
                CallActivity value16 = activity;
                int value17 = sessionId;
                if (value16.isActive() && value17 == value16.requestId) {
                    // Without a failure and with enabled set, setup proceeds; otherwise the
                    // message tells a disabled service apart from an unreachable one.
                    if (failure == null && value15.optBoolean("enabled")) {
                        value16.hasRelay = value15.optBoolean("relay");
                        try {
                            // Device setup needs the activity resumed; when it is not,
                            // pendingConfigRetry is set and the status asks the user to return to
                            // the app.
                            if (!value16.resumed) {
                                value16.pendingConfigRetry = true;
                                value16.statusLabel.setText("请返回应用后继续");
                                return;
                            } else {
                                // The hangup callback is installed on CallForegroundService before
                                // the service is started, and both come before the WebRTC session.
                                value16.startAudioSession();
                                CallActionRunnable value18 = new CallActionRunnable(value16, 2);
                                CallForegroundService.hangupCallback = value18;
                                Intent value19 = new Intent(value16, CallForegroundService.class);
                                value19 = value19.putExtra("video", "video".equals(value16.kind));
                                value16.startForegroundService(value19);
                                // CallRef carries the activity and this request id into the
                                // session.
                                CallRef value20 = new CallRef();
                                value20.activity = value16;
                                value20.sessionId = value17;
                                WebRtcCallSession value21 = new WebRtcCallSession(value20);
                                value16.session = value21;
                                // ICE servers come from the configuration reply; the video flag
                                // decides whether the two renderers are used.
                                value21.start(value16, value15.optJSONArray("iceServers"), "video".equals(value16.kind), value16.localRenderer, value16.remoteRenderer);
                                value16.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                                value16.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                // Renderers and the camera buttons are shown only for video calls.
                                value16.remoteRenderer.setVisibility("video".equals(value16.kind) ? View.VISIBLE : View.GONE);
                                value16.localRenderer.setVisibility("video".equals(value16.kind) ? View.VISIBLE : View.GONE);
                                value16.buttonRow.setVisibility(View.VISIBLE);
                                value16.updateLayoutForMode();
                                value16.videoOffButton.setVisibility("video".equals(value16.kind) ? View.VISIBLE : View.GONE);
                                value16.switchCameraButton.setVisibility("video".equals(value16.kind) ? View.VISIBLE : View.GONE);
                                // The caller creates a local description and hands it to
                                // CallStringConsumer mode 1; the callee applies the offer from the
                                // stored poll config with mode 0.
                                if (!value16.incoming) {
                                    CallStringConsumer value22 = new CallStringConsumer(value16, value17, 1);
                                    value16.session.createLocalDescription(false, value22);
                                    return;
                                } else if (value16.config != null && !value16.config.optString("offer").isEmpty()) {
                                    CallStringConsumer value23 = new CallStringConsumer(value16, value17, 0);
                                    value16.session.setRemoteOffer(value16.config.optString("offer"), value23);
                                    return;
                                } else {
                                    // An incoming call with no stored offer cannot be answered;
                                    // the catch below recognises this exact message and shows it
                                    // as is.
                                    throw new IllegalStateException("通话邀请已过期");
                                }
                            }
                        } catch (Exception | LinkageError caught) {
                            Throwable value25 = caught;
                            // A SecurityException maps to a permission message and the
                            // expired-invite IllegalStateException keeps its message. Everything
                            // else, including a LinkageError, maps to a message about the audio
                            // and video devices.
                            value16.endWithReason("failed", value25 instanceof SecurityException ? "系统未允许通话权限，请在设置中检查" : (value25 instanceof IllegalStateException && "通话邀请已过期".equals(value25.getMessage())) ? value25.getMessage() : "无法启动音视频设备，请关闭占用设备的应用后重试");
                        }
                    } else {
                        value16.endWithReason("failed", failure == null ? "通话服务暂未启用" : "无法连接通话服务");
                    }
                }
                break;
        }
    }
}

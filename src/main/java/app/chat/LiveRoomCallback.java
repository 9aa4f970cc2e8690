/*
 * Handles two kinds of live-room response, chosen by kind. Kind 0 takes the public live page,
 * stores it, refreshes the cover and host info, and for the default room moves to whichever room
 * the page now names. Every other kind handles the room detail response. It chooses between the
 * embedded provider player, native video playback and a status cover. It also requests the public
 * page again while the room is not live, redraws the chat when its messages change, sets the send
 * button and posts hideControlsTask. Both paths act only while the activity is resumed, not
 * finishing and logged in. The detail path finishes the activity when no one is logged in. If the
 * room changed while loading, it requests details for the new room instead.
 */
package app.chat;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import cn.cyvenor.qingchat.LiveDemoActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveRoomCallback implements JsonCallback {
    /**
     * 0 selects the public-page handler, and any other value selects the detail handler.
     */
    public final int kind;

    public final LiveDemoActivity activity;

    public final String roomId;

    public LiveRoomCallback(LiveDemoActivity activity, String roomId, int i) {
        this.kind = i;
        this.activity = activity;
        this.roomId = roomId;
    }

    @Override
    public final void onResult(JSONObject jSONObject, Exception exc) {
        String str = this.roomId;
        switch (this.kind) {
            case 0:
                // Errors on this path are dropped silently.
                if (exc == null) {
                    LiveDemoActivity liveDemoActivity = this.activity;
                    if (liveDemoActivity.resumed && !liveDemoActivity.isFinishing() && liveDemoActivity.isLoggedIn()
                            && str.equals(liveDemoActivity.roomId)) {
                        liveDemoActivity.pageInfo = jSONObject;
                        liveDemoActivity.updateCover();
                        liveDemoActivity.updateHostInfo();
                        if (liveDemoActivity.defaultLive) {
                            // The default room switches over when another room becomes the current one
                            String liveRoomId = LiveDemoActivity.shareableLiveId(jSONObject);
                            // For example, if the page now names room "b" while roomId is "a",
                            // playback stops and details for "b" are loaded.
                            if (!liveRoomId.equals(str)) {
                                // videoUrl and liveInfo are cleared before loadLiveDetail, so
                                // the next detail response starts playback from scratch for the
                                // new room.
                                if (liveDemoActivity.videoPrepared || !liveDemoActivity.videoUrl.isEmpty()) {
                                    liveDemoActivity.videoView.stopPlayback();
                                }
                                liveDemoActivity.closeWebPlayer();
                                liveDemoActivity.videoPrepared = false;
                                liveDemoActivity.videoUrl = "";
                                liveDemoActivity.roomId = liveRoomId;
                                liveDemoActivity.liveInfo = null;
                                liveDemoActivity.loadLiveDetail();
                            }
                        }
                    }
                }
                return;
            default:
                LiveDemoActivity activity = this.activity;
                LiveDemoRunnable hideControlsTask = activity.hideControlsTask;
                Handler mainHandler = activity.mainHandler;
                // Cleared first, so another detail load may start whatever this response turns out
                // to be.
                activity.loadStarted = false;
                if (activity.resumed && !activity.isFinishing()) {
                    if (activity.isLoggedIn()) {
                        // The room changed while this request was in flight, so its data is
                        // discarded and details for the current roomId are requested.
                        if (!str.equals(activity.roomId)) {
                            activity.loadLiveDetail();
                        } else if (exc == null && jSONObject != null && jSONObject.optJSONObject("room") != null) {
                            activity.liveInfo = jSONObject.optJSONObject("room");
                            activity.following = jSONObject.optBoolean("following");
                            activity.updateTitleInfo();
                            String optString = activity.liveInfo.optString("playbackUrl");
                            if (optString.isEmpty()) {
                                String url = activity.liveInfo.optString("url");
                                if (url.matches("(?i)https://.*\\.(mp4|m3u8)(\\?.*)?")) {
                                    optString = url;
                                }
                            }
                            JSONObject liveInfo = activity.liveInfo;
                            boolean live = "live".equals(liveInfo.optString("state"));
                            // The web player needs all three conditions: the named
                            // playbackProvider, state "live", and providerUnavailable not set.
                            if ("talkfun".equals(liveInfo.optString("playbackProvider")) && live
                                    && !liveInfo.optBoolean("providerUnavailable")) {
                                // Provider rooms are played in an embedded web player instead of the video view
                                if (!activity.compactHeader) {
                                    activity.compactHeader = true;
                                    activity.videoView.stopPlayback();
                                    activity.videoPrepared = false;
                                    activity.videoUrl = "";
                                    activity.videoView.setVisibility(View.GONE);
                                    activity.coverLayer.setVisibility(View.GONE);
                                    activity.playOverlay.setVisibility(View.GONE);
                                    activity.controlBar.setVisibility(View.GONE);
                                    // The new player becomes activity.webView and fills
                                    // videoContainer.
                                    LivePlayerView playerView = activity.webView = new LivePlayerView(activity, activity.roomId);
                                    activity.videoContainer.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
                                    LivePlayerView webView = activity.webView;
                                    // The new player is resumed and loaded only if it reports
                                    // suspended and not released.
                                    if (!webView.released && webView.suspended) {
                                        webView.suspended = false;
                                        webView.onResume();
                                        webView.loadUrl(webView.url);
                                    }
                                    // relayout runs after the native views are hidden and the
                                    // player has been added.
                                    activity.relayout();
                                }
                                activity.statusText.setText("");
                            } else {
                                // The web player is torn down before the native video views are
                                // shown again.
                                activity.closeWebPlayer();
                                if (live && !liveInfo.optBoolean("providerUnavailable")) {
                                    // The play overlay stays visible until the video has been
                                    // prepared.
                                    activity.playOverlay.setVisibility(activity.videoPrepared ? View.GONE : View.VISIBLE);
                                    if (!optString.isEmpty()) {
                                        // A first load, with no current videoUrl, starts paused,
                                        // while a reload keeps the existing paused state.
                                        if (activity.videoUrl.isEmpty()) {
                                            activity.paused = true;
                                        }
                                        activity.loadVideo(optString);
                                    } else {
                                        activity.statusText.setText("本场暂无可播放的视频，请稍后重试");
                                    }
                                } else {
                                    // Stops playback only if something was prepared or loaded,
                                    // then resets the video state and shows the cover with a
                                    // status message.
                                    if (activity.videoPrepared || !activity.videoUrl.isEmpty()) {
                                        activity.videoView.stopPlayback();
                                    }
                                    activity.videoPrepared = false;
                                    activity.paused = false;
                                    activity.videoUrl = "";
                                    activity.updateCover();
                                    activity.coverLayer.setVisibility(View.VISIBLE);
                                    activity.playOverlay.setVisibility(View.GONE);
                                    String str4;
                                    // The message is chosen in priority order: provider
                                    // unavailable first, then weekend cover mode, then scheduled
                                    // state, and otherwise ended.
                                    if (liveInfo.optBoolean("providerUnavailable")) {
                                        str4 = "直播服务暂不可用，正在重试";
                                    } else if ("weekend".equals(activity.coverMode)) {
                                        str4 = "周末休息，暂停直播";
                                    } else if ("scheduled".equals(liveInfo.optString("state"))) {
                                        str4 = "直播尚未开始，开播后自动连接";
                                    } else {
                                        str4 = "本场直播已结束";
                                    }
                                    activity.statusText.setText(str4);
                                }
                            }
                            // While the room is not live, refresh the public live info at most every 15 seconds
                            if (!"live".equals(activity.liveInfo.optString("state")) || activity.liveInfo.optBoolean("providerUnavailable")) {
                                long now = SystemClock.elapsedRealtime();
                                // lastSeekMs holds the earliest time for the next request. For
                                // example, at now 100000 a request is sent and the next is allowed
                                // from 115000, and responses arriving before then skip it.
                                if (now >= activity.lastSeekMs) {
                                    activity.lastSeekMs = now + 15000L;
                                    String currentRoomId = activity.roomId;
                                    // The default room asks for the preview page and any other
                                    // room for its own id. The reply comes back through kind 0
                                    // with the room id captured at this moment.
                                    activity.api.get("/public-live/" + (activity.defaultLive ? "preview" : currentRoomId),
                                            new LiveRoomCallback(activity, currentRoomId, 0));
                                }
                            }
                            JSONArray messages = jSONObject.optJSONArray("messages");
                            // The chat is rebuilt only when the serialized messages differ from
                            // the last rendering, which is stored in lastError.
                            if (messages != null && !messages.toString().equals(activity.lastError)) {
                                activity.lastError = messages.toString();
                                // Measured before the views are cleared: the reader counts as at
                                // the bottom when within 80 dp of the end. Only in that case is
                                // the view scrolled back down after the rebuild.
                                boolean atBottom = activity.chatScroll.getChildAt(0).getHeight() - activity.chatScroll.getScrollY()
                                        - activity.chatScroll.getHeight() < ChatUtils.dpToPx(activity, 80);
                                activity.messageList.removeAllViews();
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject item = messages.optJSONObject(i);
                                    // Skips entries whose deleted flag is either the boolean true
                                    // or a non-zero number.
                                    if (item != null && !item.optBoolean("deleted") && item.optInt("deleted") == 0) {
                                        activity.addMessage(item.optString("name"), item.optString("body"),
                                                ApiClient.optStringOrEmpty("image", item), ApiClient.optStringOrEmpty("owner_id", item), 0);
                                    }
                                }
                                if (atBottom) {
                                    activity.chatScroll.post(new LiveDemoRunnable(activity, 13));
                                }
                            }
                            // Send is enabled only when nothing is being sent, the user is not
                            // muted, chat is enabled (true when the field is missing) and the room
                            // is live.
                            activity.sendButton.setEnabled(activity.sending || jSONObject.optBoolean("muted")
                                    || !activity.liveInfo.optBoolean("chatEnabled", true)
                                    || !"live".equals(activity.liveInfo.optString("state")) ? false : true);
                            // hideControlsTask is posted after 2.5 s following a good response and
                            // after 5 s following a failed one.
                            mainHandler.postDelayed(hideControlsTask, 2500L);
                        } else {
                            // A 404 for the default room before any detail has loaded clears
                            // roomId.
                            if (activity.defaultLive && exc instanceof HttpStatusException
                                    && ((HttpStatusException) exc).statusCode == 404 && activity.liveInfo == null) {
                                activity.roomId = "";
                            }
                            activity.statusText.setText("直播间暂未连接，正在重试");
                            mainHandler.postDelayed(hideControlsTask, 5000L);
                        }
                    } else {
                        activity.finish();
                    }
                }
                return;
        }
    }
}

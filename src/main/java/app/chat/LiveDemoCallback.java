/*
 * Handles JSON replies for a live room screen, where the mode selects which request is being
 * answered. Each mode writes results into the activity's fields and often calls back into it to
 * refresh views or start the next load. The default mode drives a retry loop: it posts
 * hideControlsTask on mainHandler when the page load fails or no room is live.
 */
package app.chat;

import android.os.Handler;

import cn.cyvenor.qingchat.LiveDemoActivity;

import org.json.JSONObject;

public final class LiveDemoCallback implements JsonCallback {
    public final int mode;
    public final LiveDemoActivity activity;

    public LiveDemoCallback(LiveDemoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(JSONObject json, Exception e) {
        switch (mode) {
            case 0:
                if (e == null) {
                    // The reply is dropped unless isSessionValid accepts the current loginCookie.
                    // A failed request is ignored without any message.
                    final String expectedCookie = activity.loginCookie;
                    if (!activity.isSessionValid(expectedCookie)) {
                        return;
                    }
                    activity.demoViewer = json.optJSONObject("user");
                    if (activity.demoViewer != null) {
                        // conversationCursor keeps its old value when the reply has no user
                        // object.
                        activity.conversationCursor = activity.demoViewer.optString("id");
                    }
                    return;
                }
                return;
            case 1:
                // The lock is released before the error check, so a failure also unlocks it. Host
                // info is refreshed in both outcomes.
                activity.followLocked = false;
                if (e != null) {
                    ChatUtils.showToast(activity, e.getMessage());
                } else {
                    activity.following = json.optBoolean("enabled");
                }
                activity.updateHostInfo();
                return;
            case 2:
                // Send state and both controls are restored first so the user can retry after an
                // error. The typed text is cleared only on success.
                activity.sending = false;
                activity.inputField.setEnabled(true);
                activity.sendButton.setEnabled(true);
                if (e != null) {
                    ChatUtils.showToast(activity, e.getMessage());
                    return;
                }
                activity.inputField.setText("");
                activity.lastClientText = "";
                activity.clientId = "";
                activity.mainHandler.removeCallbacks(activity.hideControlsTask);
                activity.loadLiveDetail();
                return;
            case 3:
                if (activity.isFinishing() || !activity.isLoggedIn()) {
                    return;
                }
                if (e != null) {
                    ChatUtils.showToast(activity, "暂时无法读取表情，请重试");
                    return;
                }
                final JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    activity.giftQuery = user.optString("id");
                }
                // giftQuery keeps any earlier value when the reply lacks a user, so the panel can
                // still open from that value.
                if (!activity.giftQuery.isEmpty()) {
                    activity.showGiftPanel();
                }
                return;
            case 4:
                activity.watchReported = false;
                // api is closed only if the activity is already marked destroyed when this reply
                // arrives.
                if (activity.destroyed) {
                    activity.api.close();
                }
                return;
            default:
                final LiveDemoRunnable retry = activity.hideControlsTask;
                final Handler handler = activity.mainHandler;
                final LiveDemoActivity activity2 = activity;
                // loadStarted is cleared before any early return, so a later load can start even
                // when this reply is dropped.
                activity2.loadStarted = false;
                if (!activity2.resumed || activity2.isFinishing()) {
                    return;
                }
                if (!activity2.isLoggedIn()) {
                    activity2.finish();
                    return;
                }
                if (e != null) {
                    activity2.statusText.setText("直播间暂未连接，正在重试");
                    handler.postDelayed(retry, 5000);
                    return;
                }
                activity2.pageInfo = json;
                activity2.updateCover();
                // An empty room id leads to the idle branch, which updates only the host info and
                // the labels.
                activity2.roomId = LiveDemoActivity.shareableLiveId(json);
                if (activity2.roomId.isEmpty()) {
                    activity2.updateHostInfo();
                    activity2.liveStateView.setText("● 待开播");
                    activity2.statusText.setText("当前暂无开播场次，开播后自动连接");
                    handler.postDelayed(retry, 15000);
                    return;
                }
                activity2.loadLiveDetail();
        }
    }
}

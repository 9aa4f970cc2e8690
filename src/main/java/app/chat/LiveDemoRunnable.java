/*
 * Bundles many actions for LiveDemoActivity into one Runnable. The mode fixed at construction
 * selects the action, and each case reads or flips the activity's shared fields directly: panels,
 * follow state, the media player and the chat scroll. Several cases finish the activity when the
 * user is not logged in. Mode 8 uses followLocked to allow only one follow request at a time.
 * Modes 0 to 13 have their own branches, and any other value toggles playback.
 */
package app.chat;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.cyvenor.qingchat.LiveDemoActivity;

import org.json.JSONObject;

public final class LiveDemoRunnable implements Runnable {
    public final int mode;
    public final LiveDemoActivity activity;

    public LiveDemoRunnable(LiveDemoActivity base, int mode) {
        this.mode = mode;
        this.activity = base;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                activity.finish();
            }
            case 1 -> {
                // keyboardShown serves here as the mute flag: true sets both channels to volume 0,
                // false to 1. The player is touched only when one exists.
                activity.keyboardShown = !activity.keyboardShown;
                if (activity.mediaPlayer != null) {
                    float volume = activity.keyboardShown ? 0f : 1f;
                    activity.mediaPlayer.setVolume(volume, volume);
                }
                // demoMode takes precedence over the mute state when choosing the toast text.
                ChatUtils.showToast(activity, activity.demoMode ? "\u6f14\u793a\u89c6\u9891\u65e0\u58f0" : (activity.keyboardShown ? "\u5df2\u9759\u97f3" : "\u5df2\u5f00\u542f\u58f0\u97f3"));
            }
            case 2 -> {
                // toggle between portrait and landscape
                activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            case 3 -> {
                // The quick panel always closes first. An open gift panel is then just closed,
                // without checking the login.
                activity.quickPanel.setVisibility(View.GONE);
                if (activity.giftPanel.getVisibility() == View.VISIBLE) {
                    activity.giftPanel.setVisibility(View.GONE);
                } else if (!activity.isLoggedIn()) {
                    activity.finish();
                } else {
                    // An empty giftQuery means the data must first come from GET /chat/me, which
                    // is handled by the callback with mode 3. Otherwise the panel opens at once.
                    if (activity.giftQuery.isEmpty()) {
                        activity.api.get("/chat/me", new LiveDemoCallback(activity, 3));
                    } else {
                        activity.showGiftPanel();
                    }
                }
            }
            case 4 -> {
                activity.showShareDialog();
            }
            case 5 -> {
                // Toggles the quick panel. Opening it also closes the gift panel and hides the
                // soft keyboard, so only one of them stays visible.
                if (activity.quickPanel.getVisibility() == View.VISIBLE) {
                    activity.quickPanel.setVisibility(View.GONE);
                } else {
                    activity.giftPanel.setVisibility(View.GONE);
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                    activity.quickPanel.setVisibility(View.VISIBLE);
                }
            }
            case 6 -> {
                activity.spawnHeart("like");
            }
            case 7 -> {
                activity.spawnHeart("heartFilled");
            }
            case 8 -> {
                if (!activity.isLoggedIn()) {
                    activity.finish();
                    return;
                }
                // Demo mode flips following locally and sends no request.
                if (activity.demoMode) {
                    activity.following = !activity.following;
                    activity.followButton.setText(activity.following ? "\u5df2\u5173\u6ce8" : "\u5173\u6ce8");
                    ChatUtils.showToast(activity, "\u4ec5\u6f14\u793a\u5173\u6ce8\u6548\u679c");
                    return;
                }
                // optString returns an empty string when the key is absent, so a missing host id
                // and an empty one are treated the same.
                if (activity.liveInfo == null || activity.liveInfo.optString("hostUserId").isEmpty()) {
                    ChatUtils.showToast(activity, "\u8bb2\u5e08\u8d26\u53f7\u5c1a\u672a\u5173\u8054");
                    return;
                }
                // Repeated taps are ignored while a request is already in flight.
                if (activity.followLocked) {
                    return;
                }
                activity.followLocked = true;
                activity.followButton.setEnabled(false);
                // The body asks for the opposite of the current follow state. Unlocking and the
                // update of following are left to the callback with mode 1.
                activity.api.post("PUT", "/chat/live/" + activity.roomId + "/preference",
                        ApiClient.jsonOf("kind", "follow", "enabled", !activity.following),
                        new LiveDemoCallback(activity, 1));
            }
            case 9 -> {
                activity.sendMessage();
            }
            case 10 -> {
                activity.loadLiveDetail();
            }
            case 11 -> {
                // Modes 11 and 13 both scroll the chat to the bottom.
                activity.chatScroll.fullScroll(View.FOCUS_DOWN);
            }
            case 12 -> {
                activity.giftPanel.setVisibility(View.GONE);
            }
            case 13 -> {
                activity.chatScroll.fullScroll(View.FOCUS_DOWN);
            }
            default -> {
                activity.togglePlayback();
            }
        }
    }
}

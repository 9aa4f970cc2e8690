/*
 * Runs sign-out as two chained requests. Action 0 ignores its own reply and posts /auth/sign-out
 * with a new callback of action 1. Action 1 either reports the error and removes the current
 * user's saved account, or clears local state and returns to the login page.
 */
package app.chat;

import android.content.Context;
import android.webkit.CookieManager;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class LogoutCallback implements JsonCallback {
    public final int action;
    public final NativeChatActivity activity;

    public LogoutCallback(NativeChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
        switch (action) {
            case 0:
                activity.api.post("POST", "/auth/sign-out", ApiClient.jsonOf(), new LogoutCallback(activity, 1));
                break;
            default:
                if (error != null) {
                    activity.showError(error.getMessage());
                    new SavedAccountStore((Context) activity).removeAccount(activity.currentUserId());
                } else {
                    // On success, the account id is read before showLoginPage(false) runs. Cookies
                    // are cleared for every site.
                    String accountId = activity.currentUserId();
                    // ConversationRunnable kind 1 runs on ioExecutor with the account id captured
                    // above.
                    activity.ioExecutor.execute(new ConversationRunnable(1, activity, accountId));
                    CookieManager.getInstance().removeAllCookies(null);
                    activity.showLoginPage(false);
                }
                break;
        }
    }
}

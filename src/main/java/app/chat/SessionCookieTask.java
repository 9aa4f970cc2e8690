/*
 * Serves two roles for an activity. As a ResultCallback it hands the chosen targets to
 * LiveDemoActivity.sendToConversations; as a JsonTask its run() does the network work picked by
 * kind. Kind 1 forwards a message. Any other kind, including the 2 set by the second constructor,
 * saves a login session and may verify a saved account. The payload and data fields hold different
 * types for each use.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public final class SessionCookieTask implements ResultCallback, JsonTask {
    public final int kind;
    public final Activity activity;
    public final String conversationId;
    public final String accountId;
    public final Object payload;
    public final Serializable data;

    public SessionCookieTask(Activity activity, String conversationId, String accountId, Serializable payload, Serializable data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.conversationId = conversationId;
        this.accountId = accountId;
        this.payload = payload;
        this.data = data;
    }

    public SessionCookieTask(NativeChatActivity activity, String conversationId, String accountId, String data, JSONObject payload) {
        this.kind = 2;
        this.activity = activity;
        this.payload = payload;
        this.conversationId = conversationId;
        this.accountId = accountId;
        this.data = data;
    }

    @Override
    public void onResult(ArrayList results, ActionConsumer3 consumer) {
        // Needs the activity to be a LiveDemoActivity, with payload a HashMap and data a HashSet.
        LiveDemoActivity liveActivity = (LiveDemoActivity) activity;
        liveActivity.sendToConversations(results, 0, conversationId, accountId, (HashMap) payload, (HashSet) data, consumer);
    }

    @Override
    public JSONObject run() throws IOException, URISyntaxException {
        // This cast runs before the switch, so every kind needs a NativeChatActivity.
        NativeChatActivity nativeActivity = (NativeChatActivity) activity;

        switch (kind) {
            case 1:
                String messageId = (String) payload;
                String clientId = (String) data;
                // Here conversationId holds the user the forward was started for, and accountId is
                // the conversation in the path. If the signed-in user has changed, the request
                // fails.
                if (!conversationId.equals(nativeActivity.currentUserId())) {
                    throw new IOException("账号已切换");
                }
                String path = "/chat/conversations/" + Uri.encode(accountId) + "/forward";
                return ApiClient.request("POST", path, ApiClient.jsonOf("messageId", messageId, "clientId", clientId));
            default:
                JSONObject sessionInfo = (JSONObject) payload;
                String cookieString = (String) data;

                SavedAccountStore accountStore = new SavedAccountStore((Context) nativeActivity);
                accountStore.saveAccount(conversationId, sessionInfo);
                
                // After saving under conversationId, an empty cookie for accountId is treated as a
                // failed save.
                if (accountStore.getCookieForAccount(accountId).isEmpty()) {
                    throw new IOException("无法安全保存登录，请重试");
                }

                // An empty data string skips the check and returns an empty cookie. Otherwise that
                // account's saved cookie is verified, and a 401 removes the account before the
                // error is rethrown.
                String verifiedCookie = cookieString.isEmpty() ? "" : accountStore.getCookieForAccount(cookieString);
                if (!cookieString.isEmpty()) {
                    try {
                        SavedAccountStore.verifySession(cookieString, verifiedCookie);
                    } catch (HttpStatusException error) {
                        if (error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            accountStore.removeAccount(cookieString);
                        }
                        throw error;
                    }
                }
                return ApiClient.jsonOf("cookie", verifiedCookie);
        }
    }

}

/*
 * One completion callback whose kind field picks the branch that runs. The four fields target,
 * key, payload and extra are cast differently in each branch. Each branch first checks that its
 * result still matches the current state (closed flag, account, cookie, conversation or dialog)
 * and drops stale replies. Only then does it update stored state, start follow-up work or change
 * the UI.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;

import chat.ShareCardAction;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonResponseHandler implements JsonCallback {
    /**
     * 0 entry sync, 1 API response caching, 2 share list, 3 auth result, 4 clear history, 5
     * contact card, 6 upload, any other value profile dialog.
     */
    public final int kind;
    /**
     * Meaning depends on kind. A mismatched type fails with ClassCastException when onResult casts
     * it.
     */
    public final Object target;
    public final Object payload;
    public final String key;
    public final Object extra;

    /**
     * Always builds a kind 2 handler. The loaded array is shared with the caller, so a success
     * written into it is visible there.
     */
    public JsonResponseHandler(LiveDemoActivity liveDemoActivity, ForwardDialog forwardDialog, String key, boolean[] loaded) {
        this.kind = 2;
        this.target = liveDemoActivity;
        this.payload = forwardDialog;
        this.key = key;
        this.extra = loaded;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        switch (this.kind) {
            case 0:
                AccountSyncState entrySync = (AccountSyncState) this.target;
                String syncAccountId = this.key;
                String syncCookie = (String) this.payload;
                JSONObject sentEntries = (JSONObject) this.extra;
                Context context = entrySync.context;
                // Cleared before the staleness check, so even a dropped reply ends the in-flight
                // state.
                entrySync.fetching = false;
                // Dropped when the sync is closed, the account changed, or the origin cookie
                // differs from the one sent with the request.
                if (entrySync.closed || !syncAccountId.equals(entrySync.accountId) || !Objects.equals(syncCookie, CookieManager.getInstance().getCookie(ApiClient.origin()))) {
                    return;
                }
                boolean isHttpError = error instanceof HttpStatusException;
                // Success and an HTTP 409 conflict both settle the sent entries. Any other error
                // leaves pending untouched and only shows a toast.
                if (error == null || (isHttpError && ((HttpStatusException) error).statusCode == 409)) {
                    if (error == null && response.optJSONObject("entries") != null) {
                        // Server entries replace the local copy only on success.
                        entrySync.favorites = response.optJSONObject("entries");
                    }
                    Iterator keys = sentEntries.keys();
                    while (keys.hasNext()) {
                        String entryKey = (String) keys.next();
                        Object opt = sentEntries.opt(entryKey);
                        // An entry still equal to what was sent (compared as strings) is no longer
                        // pending. One edited since sending stays pending; on success it takes the
                        // server's revision so the next send is based on it.
                        if (String.valueOf(opt).equals(String.valueOf(entrySync.pending.opt(entryKey)))) {
                            entrySync.pending.remove(entryKey);
                        } else if (error == null) {
                            try {
                                entrySync.pending.getJSONObject(entryKey).put("revision", entrySync.favorites.getJSONObject(entryKey).getLong("revision"));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (error != null) {
                        ChatUtils.showToast(context, "其他设备已修改此项，已保留云端结果，请刷新后重试");
                    }
                } else {
                    ChatUtils.showToast(context, "修改已保存在本机，网络恢复后继续同步");
                }
                // Saved and listeners notified on every non-stale path, including a failed
                // request.
                entrySync.saveState();
                entrySync.onUpdate.run();
                return;
            case 1:
                ApiClient apiClient = (ApiClient) this.target;
                String path = this.key;
                String cookie = (String) this.payload;
                JsonCallback jsonCallback = (JsonCallback) this.extra;
                // Caches /chat/me only on success, while the client is not shut down, the cookie
                // still matches the one sent, and the body has a user object.
                if (path.equals("/chat/me") && error == null && !apiClient.shutdown && cookie != null && cookie.equals(ApiClient.currentCookie()) && response != null && response.optJSONObject("user") != null) {
                    try {
                        // Re-parsed from text so the cache is a separate object from the response
                        // handed on below.
                        apiClient.cachedMe = new JSONObject(response.toString());
                        apiClient.cachedMeKey = cookie;
                        apiClient.cachedAt = SystemClock.elapsedRealtime();
                    } catch (Exception ignored) {
                    }
                }
                // The wrapped callback always gets the original result, whether or not it was
                // cached.
                jsonCallback.onResult(response, error);
                return;
            case 2:
                final LiveDemoActivity liveDemoActivity = (LiveDemoActivity) this.target;
                final ForwardDialog forwardDialog = (ForwardDialog) this.payload;
                String shareAccountId = this.key;
                final boolean[] loaded = (boolean[]) this.extra;
                final ArrayList shareConversations = liveDemoActivity.shareConversations;
                // Replies for a share session that is no longer current are ignored.
                if (liveDemoActivity.isShareSessionCurrent(forwardDialog, shareAccountId)) {
                    if (error == null) {
                        loaded[0] = true;
                        final ArrayList conversations = new ArrayList();
                        JSONArray conversationArray = response.optJSONArray("conversations");
                        if (conversationArray != null) {
                            for (int i = 0; i < conversationArray.length(); i++) {
                                // Non-object array entries are skipped.
                                if (conversationArray.optJSONObject(i) != null) {
                                    conversations.add(conversationArray.optJSONObject(i));
                                }
                            }
                        }
                        // The activity's list is replaced, not appended, so a reload does not
                        // duplicate entries.
                        shareConversations.clear();
                        shareConversations.addAll(conversations);
                        forwardDialog.setChats(conversations);
                    } else {
                        // Stores a retry runnable (kind 4) on the dialog and shows a tap-to-retry
                        // hint.
                        forwardDialog.pendingLoad = new JsonResultRunnable(liveDemoActivity, forwardDialog, shareAccountId, loaded, 4);
                        forwardDialog.emptyHint.setText("加载失败，点击重试");
                        forwardDialog.emptyHint.setVisibility(View.VISIBLE);
                    }
                }
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.target;
                String key = this.key;
                String payload = (String) this.payload;
                String recoverMethod = (String) this.extra;
                // Nothing happens after the activity is destroyed.
                if (!mainActivity.destroyed) {
                    if (error != null) {
                        mainActivity.setBusy(false);
                        mainActivity.statusText.setText(error.getMessage());
                        if (error.getMessage() != null) {
                            // A not-registered error opens a dialog whose confirm button goes to
                            // registration with this key.
                            if (error.getMessage().contains("尚未注册")) {
                                new AlertDialog.Builder(mainActivity).setTitle("手机号尚未注册").setMessage("手机号已验证，请前往独立注册页。").setNegativeButton("取消", null).setPositiveButton("去注册", new DialogChoiceListener(mainActivity, key, 7)).show();
                            }
                        }
                    } else if (payload.equals("register")) {
                        mainActivity.setBusy(false);
                        mainActivity.setAuthPage("login", "password");
                        mainActivity.phoneInput.setText(key);
                        mainActivity.statusText.setText("注册成功，请使用手机号和刚设置的密码登录");
                    } else if (payload.equals("recover")) {
                        mainActivity.setBusy(false);
                        // A phone-method recovery goes to phone login only while navigating; any
                        // other case goes to password login. The number is filled in unless it was
                        // a phone recovery without navigating.
                        mainActivity.setAuthPage("login", (recoverMethod.equals("phone") && mainActivity.navigating) ? "phone" : "password");
                        if (!recoverMethod.equals("phone") || mainActivity.navigating) {
                            mainActivity.phoneInput.setText(key);
                        }
                        mainActivity.statusText.setText("密码已重置，旧登录已失效。请使用原账号和新密码，或短信登录");
                    } else {
                        // Any other payload is treated as a login and fetches /chat/me to finish
                        // it.
                        ResourceHolder resourceHolder = mainActivity.client;
                        LoginCallback loginCallback = new LoginCallback(mainActivity, 1);
                        resourceHolder.resource.get("/chat/me", loginCallback);
                    }
                }
                return;
            case 4:
                NativeChatActivity nativeChatActivity = (NativeChatActivity) this.target;
                String clearAccountId = this.key;
                String conversationId = (String) this.payload;
                ChatSettingsPanel chatSettingsPanel = (ChatSettingsPanel) this.extra;
                // Applied only if the same user is still signed in.
                if (clearAccountId.equals(nativeChatActivity.currentUserId())) {
                    if (error != null) {
                        nativeChatActivity.handleError(error);
                    } else {
                        nativeChatActivity.eventSeq++;
                        nativeChatActivity.actionCount++;
                        nativeChatActivity.pendingMessages.remove(conversationId);
                        // Kind 1 ChatTask runs on the IO executor for this account and
                        // conversation.
                        nativeChatActivity.ioExecutor.execute(new ChatTask(nativeChatActivity, 1, clearAccountId, conversationId));
                        // In-memory messages, selection and reply target are reset only when the
                        // cleared conversation is the one open.
                        if (conversationId.equals(nativeChatActivity.currentConversationId())) {
                            nativeChatActivity.messages.clear();
                            nativeChatActivity.selectedIds.clear();
                            nativeChatActivity.replyTarget = null;
                            View view = nativeChatActivity.loadEarlierButton;
                            if (view != null) {
                                // 8 is View.GONE.
                                view.setVisibility(8);
                            }
                            nativeChatActivity.audioPlayer.stop();
                            nativeChatActivity.refreshMessages(false);
                            nativeChatActivity.initialLoad = false;
                        }
                        chatSettingsPanel.close();
                        nativeChatActivity.loadMessages(false);
                        nativeChatActivity.toast("已清空本人聊天记录");
                    }
                }
                return;
            case 5:
                final NativeChatActivity nativeChatActivity2 = (NativeChatActivity) this.target;
                final String key2 = this.key;
                final String id = (String) this.payload;
                final JSONObject cardContext = (JSONObject) this.extra;
                // Both the user and the open conversation must still match, or the card is not
                // offered.
                if (key2.equals(nativeChatActivity2.currentUserId())) {
                    if (!id.equals(nativeChatActivity2.currentConversationId())) {
                        return;
                    }
                    if (error != null) {
                        nativeChatActivity2.handleError(error);
                    } else {
                        // Nothing is sent until the user confirms. ShareCardAction then gets the
                        // response and card context.
                        new AlertDialog.Builder(nativeChatActivity2).setTitle("发送联系人名片").setMessage("将「" + response.optString("name") + "」的公开名片发送到当前聊天？私人备注和标签不会分享。").setNegativeButton("取消", null).setPositiveButton("发送", new ShareCardAction(nativeChatActivity2, key2, id, response, cardContext)).show();
                    }
                }
                return;
            case 6:
                final NativeChatActivity nativeChatActivity3 = (NativeChatActivity) this.target;
                final Uri uri = (Uri) this.extra;
                String uploadAccountId = this.key;
                String uploadConversationId = (String) this.payload;
                // The captured temp media is deleted only when this upload's uri is still the
                // current capture. It uses the file if one exists, otherwise the content resolver.
                if (uri.equals(nativeChatActivity3.captureUri)) {
                    if (nativeChatActivity3.captureFile != null) {
                        nativeChatActivity3.captureFile.delete();
                    } else {
                        try {
                            nativeChatActivity3.getContentResolver().delete(uri, null, null);
                        } catch (Exception ignored) {
                        }
                    }
                    nativeChatActivity3.captureFile = null;
                    nativeChatActivity3.captureUri = null;
                }
                // Reset for any outcome, even when the account no longer matches.
                nativeChatActivity3.uploading = false;
                if (uploadAccountId.equals(nativeChatActivity3.currentUserId())) {
                    if (error != null) {
                        nativeChatActivity3.handleError(error);
                    } else {
                        // Sends to the conversation captured at request time, with empty text and
                        // the upload response.
                        nativeChatActivity3.sendMessage(uploadConversationId, "", response, null);
                    }
                }
                return;
            default:
                NativeChatActivity nativeChatActivity4 = (NativeChatActivity) this.target;
                ChatDialogManager chatDialogManager = (ChatDialogManager) this.extra;
                String profileAccountId = this.key;
                String profileConversationId = (String) this.payload;
                // The dialog must be the same instance that started the request, and the user and
                // conversation must both be unchanged.
                if (nativeChatActivity4.relationshipDialog == chatDialogManager && profileAccountId.equals(nativeChatActivity4.currentUserId())) {
                    if (!profileConversationId.equals(nativeChatActivity4.currentConversationId())) {
                        return;
                    }
                    if (error != null) {
                        nativeChatActivity4.handleError(error);
                    } else if (response.optString("state").equals("friend")) {
                        chatDialogManager.openProfile(response);
                    } else {
                        chatDialogManager.showContactCard(response);
                    }
                }
                return;
        }
    }

    /**
     * Note the argument order: extra comes before key and payload.
     */
    public JsonResponseHandler(NativeChatActivity nativeChatActivity, Object extra, String key, String payload, int kind) {
        this.kind = kind;
        this.target = nativeChatActivity;
        this.extra = extra;
        this.key = key;
        this.payload = payload;
    }

    public JsonResponseHandler(Object target, String key, String payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.payload = payload;
        this.extra = extra;
    }
}

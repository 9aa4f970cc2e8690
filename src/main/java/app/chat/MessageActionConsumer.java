/*
 * Acts on two kinds of results from the chat screen, chosen by action: the label picked from a
 * message's context menu, or the Boolean outcome of an account switch. The menu branch first
 * checks that the user and the conversation still match. It then dispatches quote, multi-select,
 * recall, delete, forward, favourite or transcribe, and copies the text for any other label. The
 * switch branch either wipes cookies and hands off to a follow-up chain, or runs the success
 * action and then reloads in place or launches MainActivity.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;

import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class MessageActionConsumer implements Consumer {
	@Override
	public final void accept(Object object) {
		switch (action) {
            case 0: {
                JSONObject selected = (JSONObject) message;
                String choice = (String) object;
                // The menu can outlive the conversation it was opened for; if the current user or
                // conversation has changed, the choice is dropped.
                if (!chatId.equals(activity.currentUserId()) || !peerId.equals(activity.currentConversationId())) break;
                if (choice.equals("引用")) {
                    // Quoting forces text input mode and resets the voice toggle icon, so the
                    // reply can be typed at once.
                    activity.replyTarget = selected;
                    activity.replyPreview.setText("引用 " + selected.optString("sender_name") + "：" + ChatUtils.getMessagePreview(selected) + "  ×");
                    activity.replyPreview.setVisibility(View.VISIBLE);
                    activity.inputField.setVisibility(View.VISIBLE);
                    if (activity.voiceButton != null) activity.voiceButton.setVisibility(View.GONE);
                    activity.voiceMode = false;
                    if (activity.voiceToggle != null) {
                        IconView2 toggleIcon = (IconView2) activity.voiceToggle.getChildAt(0);
                        toggleIcon.iconName = "voiceCircle";
                        toggleIcon.invalidate();
                        activity.voiceToggle.setContentDescription("切换语音输入");
                    }
                    activity.inputField.requestFocus();
                    break;
                }
                if (choice.equals("多选")) {
                    activity.selectionMode = true;
                    activity.toggleSelection(selected);
                    activity.hideKeyboard();
                    activity.updateSelectionUi();
                    break;
                }
                if (choice.equals("撤回")) {
                    activity.sendMessageAction(peerId, chatId, "recall", selected);
                    break;
                }
                if (choice.equals("删除")) {
                    // Deletion asks for confirmation first; ChatDialogClickListener action 2
                    // receives the same message and ids.
                    new AlertDialog.Builder(activity).setMessage("仅删除你自己的这条聊天记录，对方的记录不受影响。").setNegativeButton("取消", null).setPositiveButton("删除", new ChatDialogClickListener(activity, selected, peerId, chatId, 2)).show();
                    break;
                }
                if (choice.equals("转发")) {
                    activity.forwardMessage(selected);
                    break;
                }
                if (choice.equals("收藏")) {
                    // The id is URL-encoded because it becomes a path segment.
                    activity.api.post("PUT", "/chat/favorites/" + Uri.encode(selected.optString("id")), ApiClient.jsonOf("saved", Boolean.TRUE), new FavoriteCallback(1, activity, chatId));
                    break;
                }
                if (choice.equals("转文字")) {
                    activity.transcribe(peerId, chatId, selected);
                    break;
                }
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("消息", text));
                activity.toast("已复制");
            }
            break;
            case 1: {
                Consumer success = (Consumer) message;
                // object must be a Boolean; a null here would throw when unboxed.
                Boolean allowed = (Boolean) object;
                // Skipped after the activity is destroyed, since every step below touches its
                // views, preferences or launcher.
                if (activity.isDestroyed()) break;
                if (!allowed.booleanValue()) {
                    // When not allowed, all WebView cookies are removed, and CookieCallback
                    // receives the account id and a chain ending in a UiTask that holds the
                    // success action.
                    UiTask cookieClear = new UiTask(activity, success, 9);
                    DispatchConsumer cookieAction = new DispatchConsumer(2, cookieClear);
                    CookieManager manager = CookieManager.getInstance();
                    manager.removeAllCookies(new CookieCallback(chatId, manager, cookieAction));
                } else {
                    // The success action runs before either navigation path.
                    success.accept(null);
                    // With an empty peerId, the previous token is written with commit, which
                    // finishes before MainActivity is launched, and the root view is hidden.
                    if (peerId.isEmpty()) {
                        activity.getSharedPreferences("account-switch", 0).edit().putString("previous", text).commit();
                        activity.switchTarget = SavedAccountStore.extractSessionCookie(chatId);
                        activity.rootLayout.setVisibility(View.INVISIBLE);
                        activity.launcher.launch(new Intent(activity, MainActivity.class));
                    } else {
                        // Otherwise the same activity clears busy, leaves the login page and
                        // reloads the current user.
                        activity.busy = false;
                        activity.showLoginPage(false);
                        activity.refreshMe();
                    }
                }
            }
		}
	}

    public final String chatId;
    public final Object message;
    public final NativeChatActivity activity;
    public final int action;
    public final String peerId;
    public final String text;

    /**
     * Account-switch constructor; the account id, success action, fallback id and previous token
     * are stored in chatId, message, peerId and text.
     */
    public MessageActionConsumer(NativeChatActivity activityArg, String accountId, Consumer successAction, String fallbackAccountId, String previousToken) {
        this.action = 1;
        this.activity = activityArg;
        this.chatId = accountId;
        this.message = successAction;
        this.peerId = fallbackAccountId;
        this.text = previousToken;
    }

    public MessageActionConsumer(NativeChatActivity activityArg, String chatIdArg, String peerIdArg, String textArg, JSONObject messageArg) {
        this.action = 0;
        this.activity = activityArg;
        this.chatId = chatIdArg;
        this.peerId = peerIdArg;
        this.message = messageArg;
        this.text = textArg;
    }
}

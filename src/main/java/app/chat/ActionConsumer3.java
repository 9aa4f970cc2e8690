/*
 * Packs several callbacks into one Consumer, where actionType decides how the four captured
 * objects and the accepted value are read. Code 0 handles the result of a forward send in
 * ForwardDialog. Code 1 runs a chat-menu choice for one conversation. Any other code passes a Uri
 * to a stored consumer, but only while the trade panel and user it was created for are still
 * current. Each branch casts the fields to its own types, so the constructor arguments must match
 * the code.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionConsumer3 implements Consumer {
    public final int actionType;
    public final Object target;
    public final Object item;
    public final Object text;
    public final Object extra;

    public ActionConsumer3(Object target, Object item, Object text, Object extra, int actionType) {
        this.actionType = actionType;
        this.target = target;
        this.item = item;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        int actionType = this.actionType;
        Object extra = this.extra;
        Object text = this.text;
        Object item = this.item;
        Object target = this.target;
        switch (actionType) {
            case 0:
                ForwardDialog forwardDialog = (ForwardDialog) target;
                TextView sendButton = (TextView) item;
                TextView otherButton = (TextView) text;
                TextView statusView = (TextView) extra;
                String error = (String) value;
                // A result that arrives after the dialog has closed is dropped. Otherwise sending
                // ends and both dialogs and both buttons are enabled again before the error or
                // success path runs.
                if (forwardDialog.isShowing()) {
                    forwardDialog.sending = false;
                    forwardDialog.setCancelable(true);
                    forwardDialog.sendDialog.setCancelable(true);
                    sendButton.setEnabled(true);
                    otherButton.setEnabled(true);
                    // A non-null value is an error message. It is shown in the status view, and
                    // the send button is relabelled as a retry.
                    if (error != null) {
                        statusView.setText(error);
                        sendButton.setText("重试发送");
                    } else {
                        Context context = forwardDialog.host;
                        // The chats just sent to go first, then saved ids are appended until 12
                        // are held. The set drops duplicates and keeps insertion order. Example:
                        // selected a, b with saved [b, c, d] gives [a, b, c, d].
                        LinkedHashSet recent = new LinkedHashSet(forwardDialog.selectedChats.keySet());
                        // If the stored text is not valid JSON, the set keeps whatever was added
                        // before the failure. It is still saved below, replacing the stored text.
                        try {
                            JSONArray saved = new JSONArray(context.getSharedPreferences("forward-recent", 0).getString(forwardDialog.prefsKey, "[]"));
                            for (int index = 0; index < saved.length() && recent.size() < 12; index++) {
                                recent.add(saved.optString(index));
                            }
                        } catch (JSONException e) {
                        }
                        context.getSharedPreferences("forward-recent", 0).edit()
                                .putString(forwardDialog.prefsKey, new JSONArray(recent).toString())
                                .apply();
                        // The two dialogs are dismissed only on success; on an error they stay
                        // open for a retry.
                        forwardDialog.sendDialog.dismiss();
                        forwardDialog.dismiss();
                    }
                }
                break;
            case 1:
                NativeChatActivity nativeChatActivity = (NativeChatActivity) target;
                JSONObject conversation = (JSONObject) item;
                String accountId = (String) text;
                String conversationId = (String) extra;
                String action = (String) value;
                // These strings match the ones ChatMenuAction passes to notifySelected. Any other
                // value does nothing.
                if (action.equals("profile")) {
                    nativeChatActivity.openRelationship(ApiClient.jsonOf("sender_id", conversation.optString("peer_id")));
                } else if (action.equals("search") || action.equals("media")) {
                    ChatArchivePanel oldFilter = nativeChatActivity.archivePanel;
                    // Any open archive panel is closed before the new one replaces it in the
                    // activity's field.
                    if (oldFilter != null) oldFilter.close();
                    ChatArchivePanel filter = new ChatArchivePanel(
                            nativeChatActivity, nativeChatActivity.api, false,
                            new ChatActiveCheck(3, nativeChatActivity, accountId),
                            new NativeChatConsumer(nativeChatActivity, 7),
                            new NativeChatConsumer(nativeChatActivity, 8));
                    nativeChatActivity.archivePanel = filter;
                    boolean media = action.equals("media");
                    filter.conversationId = conversationId;
                    // Media limits the panel to the file type and search uses all types. Both are
                    // tied to this conversation before renderTypeFilters and show run.
                    filter.typeFilter = media ? "file" : "all";
                    filter.allSessionsLabel.setText("当前聊天");
                    filter.renderTypeFilters();
                    filter.show();
                } else if (action.equals("background")) {
                    new AlertDialog.Builder(nativeChatActivity).setTitle("聊天背景")
                            .setItems(new String[]{"默认米白", "浅绿", "浅灰", "暖米色"},
                                    new DialogChoiceListener3(nativeChatActivity, accountId, conversationId, 1))
                            .show();
                } else if (action.equals("clear")) {
                    // Deletes this conversation's history on the server, with the id URL-encoded
                    // into the path. JsonResponseHandler code 4 handles the reply.
                    nativeChatActivity.api.post("DELETE",
                            "/chat/conversations/" + Uri.encode(conversationId) + "/history", null,
                            new JsonResponseHandler(nativeChatActivity, accountId, conversationId, nativeChatActivity.settingsPanel, 4));
                }
                break;
            default:
                NativeChatActivity activity = (NativeChatActivity) target;
                TradePanel panel = (TradePanel) item;
                String userId = (String) text;
                Consumer consumer = (Consumer) extra;
                Uri uri = (Uri) value;
                // The Uri is passed on only if the activity still holds this same trade panel and
                // the signed-in user equals the captured one. Otherwise it is dropped.
                if (activity.tradePanel == panel && userId.equals(activity.currentUserId())) {
                    consumer.accept(uri);
                }
                break;
        }
    }

}

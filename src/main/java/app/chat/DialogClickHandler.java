/*
 * Dialog button listener whose action depends on kind. Each branch casts the two untyped payload
 * fields and reads the flag. Kind 0 blocks, unblocks or toggles chat-only for an entry in a
 * BlockListPage. Kind 1 picks a JSON entry by the clicked index and hands it to a GroupInfoPage
 * leave or mute consumer. Kind 2 applies edited search text in NativeChatActivity, and any other
 * kind cancels or accepts a friend request. The payloads given at construction must match the
 * types cast in that kind's branch, or onClick throws ClassCastException.
 */
package app.chat;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final boolean flag;
    public final Object second;

    /**
     * The first argument is typed AutoCloseable, but each branch casts it to a page or panel type,
     * so the object passed must be both.
     */
    public DialogClickHandler(int kind, AutoCloseable autoCloseable, Object obj, boolean flag) {
        this.kind = kind;
        this.first = autoCloseable;
        this.second = obj;
        this.flag = flag;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        boolean flag = this.flag;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                BlockListPage blockListPage = (BlockListPage) first;
                JSONObject jSONObject = (JSONObject) second;
                boolean chatOnly = blockListPage.chatOnly;
                // Does nothing when the page is no longer interactive or a request is already
                // running. loading is set and the page re-rendered before sending, so repeated
                // taps are dropped.
                if (blockListPage.isInteractive() && !blockListPage.loading) {
                    blockListPage.loading = true;
                    blockListPage.render();
                    String strEncode = Uri.encode(jSONObject.optString("id"));
                    ApiClient chatResultHandler = blockListPage.api;
                    // In chat-only mode, this sends a PUT to /chat/chat-only/<id> with enabled set
                    // to flag. Otherwise it sends a POST to /chat/relationships/<id> with action
                    // block when flag is set and unblock when not. The id is URL-encoded first.
                    String method = chatOnly ? "PUT" : "POST";
                    String prefix = chatOnly ? "/chat/chat-only/" : "/chat/relationships/";
                    String path = ChatUtils.concat(prefix, strEncode);
                    chatResultHandler.post(method, path, chatOnly ? ApiClient.jsonOf("enabled", Boolean.valueOf(flag)) : ApiClient.jsonOf("action", flag ? "block" : "unblock"), new FriendListCallback(blockListPage, 1));
                    break;
                }
                break;
            case 1:
                GroupInfoPage groupInfoPage = (GroupInfoPage) first;
                ArrayList arrayList = (ArrayList) second;
                if (groupInfoPage.isAlive()) {
                    // The click index selects the entry, so the list must be in the same order as
                    // the dialog's items. The page is closed before the consumer runs.
                    JSONObject jSONObject2 = (JSONObject) arrayList.get(i);
                    groupInfoPage.close();
                    // With flag set, the entry goes to the leave consumer; otherwise it goes to
                    // the mute consumer.
                    if (flag) {
                        groupInfoPage.onLeave.accept(jSONObject2);
                        break;
                    } else {
                        groupInfoPage.onMute.accept(jSONObject2);
                        break;
                    }
                }
                break;
            case 2:
                NativeChatActivity nativeChatActivity = (NativeChatActivity) first;
                EditText editText = (EditText) second;
                ContactsPanel contactPickerView = nativeChatActivity.contactPicker;
                // With flag set and a picker present, the text goes only to the picker's search
                // box. Otherwise it becomes the draft and filters the conversation list. The text is
                // trimmed either way.
                if (!flag || contactPickerView == null) {
                    nativeChatActivity.getClass();
                } else {
                    contactPickerView.searchBox.setText(ChatUtils.textOf(editText));
                    break;
                }
                nativeChatActivity.searchKeyword = ChatUtils.textOf(editText);
                nativeChatActivity.renderConversationList();
                break;
            default:
                FriendRequestsPanel friendRequestsPanel = (FriendRequestsPanel) first;
                JSONObject jSONObject3 = (JSONObject) second;
                // With flag set, the friend request is cancelled; otherwise it is accepted.
                if (flag) {
                    friendRequestsPanel.getClass();
                    friendRequestsPanel.respondToRequest("cancel", jSONObject3);
                    break;
                } else {
                    friendRequestsPanel.getClass();
                    friendRequestsPanel.respondToRequest("accept", jSONObject3);
                    break;
                }
        }
    }

    /**
     * Shortcut constructor for kind 2 that takes the activity and the text field directly.
     */
    public DialogClickHandler(NativeChatActivity nativeChatActivity, boolean flag, EditText editText) {
        this.kind = 2;
        this.first = nativeChatActivity;
        this.flag = flag;
        this.second = editText;
    }
}

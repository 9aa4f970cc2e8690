/*
 * Handles taps in two contact dialogs, chosen by mode: mode 0 is the profile menu and any other
 * mode is the call menu. The profile menu either copies an account field or passes block or delete
 * to presenter.confirmAction. The call menu creates a direct conversation with the contact and
 * hands the chosen call kind to a ResultDispatcher. Both branches act only while
 * presenter.isActive() is true.
 */
package app.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.cyvenor.qingchat.CallActivity;

import org.json.JSONArray;

public final class ContactActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ContactProfileView presenter;

    public ContactActionListener(ContactProfileView presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                Activity activity = presenter.activity;
                if (presenter.isActive()) {
                    // 前两项复制账号信息，其余为拉黑或删除
                    if (which < 2) {
                        // Item 0 copies the contact's "handle" field and item 1 its "public_id"
                        // field. An empty value shows an alert instead of writing to the
                        // clipboard.
                        String value = ApiClient.optStringOrEmpty(which == 0 ? "handle" : "public_id", presenter.contact);
                        if (value.isEmpty()) {
                            presenter.showAlert("暂无记录", "暂时没有可复制的信息。");
                        } else {
                            ((ClipboardManager) activity.getSystemService("clipboard"))
                                    .setPrimaryClip(ClipData.newPlainText("期聊", value));
                            Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Item 2 maps to "block", and item 3 or any later index maps to "delete".
                        presenter.confirmAction(which == 2 ? "block" : "delete");
                    }
                }
                break;
            }
            default: {
                // Item 0 is an audio call, and any other index, not only 1, is a video call.
                String callKind = which == 0 ? "audio" : "video";
                // busy is set before the request so repeated taps don't create several
                // conversations. The action is skipped while any call is active.
                if (presenter.isActive() && presenter.isFriend() && !presenter.busy && !CallActivity.callActive) {
                    presenter.busy = true;
                    // The request names only the contact's id as a member and has an empty title;
                    // ResultDispatcher kind 16 receives callKind for the reply.
                    presenter.api.post("POST", "/chat/conversations",
                            ApiClient.jsonOf("kind", "direct", "title", "", "members",
                                    new JSONArray().put(presenter.contact.optString("id"))),
                            new ResultDispatcher(presenter, callKind, 16));
                }
                break;
            }
        }
    }
}

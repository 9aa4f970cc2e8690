/*
 * Validates a dialog's input and sends one API request, choosing the branch by kind; each branch
 * casts the untyped fields back to the types its constructor path stored. Invalid input sets an
 * error on a field and returns, leaving the dialog open. Valid input disables the positive button
 * before posting, and the dialog is handed to the result callback.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 按 kind 分派的对话框按钮点击：0 修改密码，1 编辑联系人备注与标签，
 * 2 发表动态评论，其余打开详情对话框。
 */
public final class FormActionListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final KeyEvent.Callback input;
    public final Object extraInput;
    public final Object extra;
    public final Object dialog;

    public FormActionListener(Object host, KeyEvent.Callback input, Object extraInput, Object extra, Object dialog, int kind) {
        this.kind = kind;
        this.host = host;
        this.input = input;
        this.extraInput = extraInput;
        this.extra = extra;
        this.dialog = dialog;
    }

    /**
     * Fixes kind 1: extra holds the contact JSON and extraInput holds the remark field.
     */
    public FormActionListener(ChatDialogManager host, EditText input, AlertDialog dialog, JSONObject extra, EditText extraInput) {
        this.kind = 1;
        this.host = host;
        this.input = input;
        this.dialog = dialog;
        this.extra = extra;
        this.extraInput = extraInput;
    }

    /**
     * Fixes kind 2 with the roles swapped: extraInput holds the moment JSON and extra holds the
     * parent comment id.
     */
    public FormActionListener(MomentsView host, EditText input, AlertDialog dialog, JSONObject extraInput, String extra) {
        this.kind = 2;
        this.host = host;
        this.input = input;
        this.dialog = dialog;
        this.extraInput = extraInput;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ProfilePage host = (ProfilePage) this.host;
                EditText input = (EditText) this.input;
                EditText extraInput = (EditText) this.extraInput;
                EditText extra = (EditText) this.extra;
                AlertDialog dialog = (AlertDialog) this.dialog;
        // Checks run in order and only the first failure is shown, on the new-password field: an
        // empty current password is reported even if the new password has only 9 characters.
        String error = "";
        String currentPassword = input.getText().toString();
        String newPassword = extraInput.getText().toString();
        String identifier = extra.getText().toString();
        if (currentPassword.isEmpty()) {
            error = "请输入当前密码";
        } else if (newPassword.length() < 10 || newPassword.length() > 128) {
            error = "新密码需为 10–128 位";
        } else if (newPassword.equals(currentPassword)) {
            error = "新密码不能与当前密码相同";
        } else if (!newPassword.equals(identifier)) {
            error = "两次新密码不一致";
        }
        if (!error.isEmpty()) {
            extraInput.setError(error);
            return;
        }
        // When the host is inactive or its saving flag is already set, the click is dropped
        // without any message, after validation has passed.
        if (!host.isActive() || host.saving) return;
        host.saving = true;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The request asks for other sessions to be revoked, and MultiCallback kind 0 receives the
        // dialog and all three fields.
        host.api.post("POST", "/auth/change-password", ApiClient.jsonOf("currentPassword", input.getText().toString(), "newPassword", extraInput.getText().toString(), "revokeOtherSessions", true), new MultiCallback(host, dialog, input, extraInput, extra, 0));
            }
            break;
            case 1: {
                ChatDialogManager host = (ChatDialogManager) this.host;
                EditText input = (EditText) this.input;
                AlertDialog dialog = (AlertDialog) this.dialog;
                JSONObject contact = (JSONObject) this.extra;
                EditText extraInput = (EditText) this.extraInput;
        java.util.LinkedHashSet<String> tags = new java.util.LinkedHashSet<>();
        // Tags are split on ASCII or full-width commas and trimmed; empty tags are dropped and
        // duplicates are merged in first-seen order, so "a, b,a,," becomes [a, b].
        for (String raw : input.getText().toString().split("[,，]")) {
            String tag = raw.trim();
            // Any single tag over 20 characters rejects the whole input at once.
            if (tag.length() > 20) {
                input.setError("单个标签不能超过 20 字");
                return;
            }
            if (!tag.isEmpty()) tags.add(tag);
        }
        // The limit counts distinct tags, so six entries with one repeat still pass.
        if (tags.size() > 5) {
            input.setError("最多添加 5 个标签");
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The remark is read through ChatUtils.textOf, and ResultDispatcher kind 6 receives the
        // dialog.
        host.api.post("PATCH", "/chat/contacts/" + contact.optString("id") + "/profile", ApiClient.jsonOf("remark", ChatUtils.textOf(extraInput), "tags", new JSONArray(tags)), new ResultDispatcher(host, dialog, 6));
            }
            break;
            case 2: {
                MomentsView host = (MomentsView) this.host;
                EditText input = (EditText) this.input;
                AlertDialog dialog = (AlertDialog) this.dialog;
                JSONObject moment = (JSONObject) this.extraInput;
                String parentCommentId = (String) this.extra;
        String body = ChatUtils.textOf(input);
        // An empty body from ChatUtils.textOf is rejected before the button is disabled.
        if (body.isEmpty()) {
            input.setError("请输入评论");
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The parent comment id is sent under the key "id", and GenericCallback kind 5 receives
        // the dialog and the moment.
        host.api.post("POST", "/chat/moments/" + moment.optString("id") + "/comments", ApiClient.jsonOf("id", parentCommentId, "body", body), new GenericCallback(host, dialog, moment, 5));
            }
            break;
            default: {
                // In this branch the fields hold other types: input is the activity, extraInput
                // and extra are result handlers, and dialog is the entry consumer.
                AssetBonusBanner host = (AssetBonusBanner) this.host;
                NativeChatActivity activity = (NativeChatActivity) this.input;
                ChatResultHandler live = (ChatResultHandler) this.extraInput;
                ChatResultHandler ownCheck = (ChatResultHandler) this.extra;
                ActionConsumer2 entry = (ActionConsumer2) this.dialog;
        // 先关闭仍在显示的旧对话框
        BonusDetailDialog previous = (BonusDetailDialog) host.detailText;
        if (previous != null) {
            Dialog shown = previous.dialog;
            if (shown != null) shown.dismiss();
        }
        BonusDetailDialog detail = new BonusDetailDialog(activity, live, ownCheck, new ActivityCallback(6, activity), new UiTask(live, entry, 27));
        // The new dialog is stored before it is shown, so the next click dismisses it in turn.
        host.detailText = detail;
        detail.show();
            }
            break;
        }
    }
}

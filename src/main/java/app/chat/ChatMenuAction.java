/*
 * Runs one entry of the chat settings menu, chosen by an action code. Code 0 closes the panel,
 * codes 1 to 3 pass a named choice to notifySelected, code 4 asks before clearing history, and any
 * other code opens a complaint form. The clear and complaint dialogs open only while the panel is
 * active, and they are stored in its alertDialog field.
 */
package app.chat;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ChatMenuAction implements Runnable {
    public final int action;
    public final ChatSettingsPanel chat;

    public ChatMenuAction(ChatSettingsPanel chat, int action) {
        this.action = action;
        this.chat = chat;
    }

    @Override
    public final void run() {
        int action = this.action;
        ChatSettingsPanel chat = this.chat;
        switch (action) {
            case 0:
                chat.close();
                break;
            case 1:
                chat.notifySelected("search");
                break;
            case 2:
                chat.notifySelected("media");
                break;
            case 3:
                chat.notifySelected("background");
                break;
            case 4:
                if (chat.isActive()) {
                    // Cancelling does nothing; confirming is handled by DialogClickListener code
                    // 4.
                    AlertDialog clearDialog = new AlertDialog.Builder(chat.activity)
                            .setTitle("清空聊天记录？")
                            .setMessage("仅清空你在此会话中的记录，不会删除对方的消息。此操作无法撤销。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清空", new DialogClickListener(4, chat))
                            .show();
                    chat.alertDialog = clearDialog;
                }
                break;
            default:
                NativeChatActivity nativeChatActivity = chat.activity;
                if (chat.isActive()) {
                    EditText editText = new EditText(nativeChatActivity);
                    editText.setHint("请描述投诉原因（至少5个字）");
                    editText.setMinLines(3);
                    editText.setTextSize(15f);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1800)});

                    AlertDialog complaintDialog = new AlertDialog.Builder(nativeChatActivity)
                            .setTitle("投诉")
                            .setView(editText)
                            .setNegativeButton("取消", null)
                            .setPositiveButton("提交", null)
                            .create();
                    chat.alertDialog = complaintDialog;
                    complaintDialog.show();
                    // The positive button's listener is set after show(), because AlertDialog
                    // creates its buttons only once it is shown. A listener set this way does not
                    // dismiss the dialog on its own, so ClickListener2 decides whether the dialog
                    // closes.
                    complaintDialog.getButton(-1).setOnClickListener(new ClickListener2(chat, editText, complaintDialog, 3));
                }
                break;
        }
    }
}

package app.chat;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * "搜索" in the search dialog. With searchContacts and an open contacts panel, the text goes into
 * the panel's search box. Otherwise it becomes the conversation filter, trimmed, and is applied.
 */
public final class SearchConfirmListener implements DialogInterface.OnClickListener {
    public final NativeChatActivity activity;
    public final boolean searchContacts;
    public final EditText input;

    public SearchConfirmListener(NativeChatActivity activity, boolean searchContacts, EditText input) {
        this.activity = activity;
        this.searchContacts = searchContacts;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = ChatUtils.textOf(input);
        if (searchContacts && activity.contactPicker != null) {
            activity.contactPicker.searchBox.setText(text);
            return;
        }
        activity.searchKeyword = text;
        activity.renderConversationList();
    }
}

/*
 * Handles two dialogs for the chat activity: kind 0 is a menu whose item index picks a page, tab,
 * reload, update check or logout prompt, and any other kind confirms logout by unregistering the
 * device with a LogoutCallback.
 */
package app.chat;

import android.content.DialogInterface;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ChatDialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final NativeChatActivity activity;

    public ChatDialogClickListener2(NativeChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        NativeChatActivity nativeChatActivity = this.activity;
        switch (kind) {
            case 0:
                // Item indexes 0 to 4 map to fixed actions; any other index falls through to the
                // logout confirmation.
                if (which == 0) {
                    nativeChatActivity.showContactsPage();
                    break;
                } else if (which == 1) {
                    nativeChatActivity.showMomentsPage();
                    break;
                } else if (which == 2) {
                    nativeChatActivity.switchTab(3);
                    break;
                } else if (which == 3) {
                    nativeChatActivity.loadMessages(false);
                    break;
                } else if (which == 4) {
                    nativeChatActivity.appUpdateManager.check(false);
                    break;
                } else {
                    nativeChatActivity.confirmLogout();
                    break;
                }
            default:
                // Reached only for kinds other than 0, because every branch of kind 0 ends in
                // break.
                UserSession.unregisterDevice(nativeChatActivity, nativeChatActivity.api, new LogoutCallback(nativeChatActivity, 0));
                break;
        }
    }
}

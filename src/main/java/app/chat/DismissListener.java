/*
 * Dialog dismiss listener shared by many screens: kind decides which class target is cast to and
 * what cleanup runs when its dialog goes away. Most kinds just call close() on the owner; a few
 * dismiss a nested dialog, clear stored references, cancel a countdown or restart scanning. target
 * must be an instance of the class that kind selects, or the cast throws ClassCastException.
 */
package app.chat;

import android.app.Dialog;
import android.content.DialogInterface;

import cn.cyvenor.qingchat.QingScanActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ((ApiClient) this.target).close();
                return;
            case 1:
                ((ProfilePage) this.target).close();
                return;
            case 2:
                ((AccountSwitchDialog) this.target).close();
                return;
            case 3:
                ((FriendAddView) this.target).close();
                return;
            case 4:
                ((ChatArchivePanel) this.target).close();
                return;
            case 5:
                ((ChatSettingsPanel) this.target).close();
                return;
            case 6:
                ((BlockListPage) this.target).close();
                return;
            case 7:
                ((GroupCreateDialog) this.target).close();
                return;
            case 8:
                ((DeviceListPanel) this.target).close();
                return;
            case 9: {
                // The forward dialog first dismisses its send dialog if one is open, and then
                // closes its avatar loader.
                ForwardDialog forwardDialog = (ForwardDialog) this.target;
                Dialog dialog = forwardDialog.sendDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                forwardDialog.avatarLoader.close();
                return;
            }
            case 10:
                ((GroupInfoPage) this.target).close();
                return;
            case 11:
                ((GroupListPanel) this.target).close();
                return;
            case 12:
                ((HelpScreen) this.target).close();
                return;
            case 13: {
                MembershipView membershipView = (MembershipView) this.target;
                // Only the stored dialog and layout references are dropped here; nothing is
                // closed.
                membershipView.dialog = null;
                membershipView.contentLayout = null;
                return;
            }
            case 14:
                ((VideoPlayer) this.target).release();
                return;
            case 15:
                ((FriendRequestsPanel) this.target).close();
                return;
            case 16: {
                PhoneBindDialog phoneBindDialog = (PhoneBindDialog) this.target;
                // Removes any pending countdownTask from the handler so it does not run after
                // dismissal.
                phoneBindDialog.handler.removeCallbacks(phoneBindDialog.countdownTask);
                return;
            }
            case 17:
                ((PrivacySettingsView) this.target).close();
                return;
            case 18: {
                QingScanActivity activity = (QingScanActivity) this.target;
                // The scanner forgets the dismissed dialog and resumes scanning.
                activity.dialog = null;
                activity.startScanning();
                return;
            }
            case 19:
                ((SettingsPage) this.target).close();
                return;
            case 20:
                ((ContactLabelsPage) this.target).close();
                return;
            default:
                ((ContactProfileView) this.target).close();
                return;
        }
    }
}

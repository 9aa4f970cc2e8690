/*
 * Maps a dialog's dismissal back to the owner that opened it, so each owner's list of open dialogs
 * keeps only dialogs still on screen. The owner is held as AutoCloseable and cast by mode. Modes 0
 * to 10 name specific page and panel types, and every other mode, such as 11 from
 * ContactLabelsPage.showDialog(), is treated as a ContactLabelsPage.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/** Removes a dismissed dialog from its owner's list of open dialogs; the mode selects the owner type. */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Fixed at construction; a mode paired with the wrong owner type fails with a
     * ClassCastException on dismiss.
     */
    public final int mode;
    public final AutoCloseable owner;
    /**
     * The dialog to remove; onDismiss ignores its DialogInterface argument and removes this stored
     * reference.
     */
    public final Dialog dialog;

    public DismissHandler(final AutoCloseable owner, final Dialog dialog, final int i) {
        this.mode = i;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(final DialogInterface d) {
        switch (mode) {
            case 0 -> {
                FriendAddView controller = (FriendAddView) owner;
                // Each case casts the dialog to AlertDialog or keeps it as Dialog, to match the
                // element type of that owner's list.
                AlertDialog alert = (AlertDialog) dialog;
                controller.dialogs.remove(alert);
            }
            case 1 -> {
                ChatArchivePanel filter = (ChatArchivePanel) owner;
                Dialog shown = dialog;
                filter.openDialogs.remove(shown);
            }
            case 2 -> {
                ChatDialogManager manager = (ChatDialogManager) owner;
                AlertDialog alert = (AlertDialog) dialog;
                manager.pendingDialogs.remove(alert);
            }
            case 3 -> {
                BlockListPage blockList = (BlockListPage) owner;
                Dialog shown = dialog;
                blockList.dialogs.remove(shown);
            }
            case 4 -> {
                DeviceListPanel devices = (DeviceListPanel) owner;
                Dialog shown = dialog;
                devices.dialogs.remove(shown);
            }
            case 5 -> {
                GroupInfoPage groupMembers = (GroupInfoPage) owner;
                Dialog shown = dialog;
                groupMembers.dialogs.remove(shown);
            }
            case 6 -> {
                MomentsView moments = (MomentsView) owner;
                AlertDialog alert = (AlertDialog) dialog;
                moments.dialogs.remove(alert);
            }
            case 7 -> {
                ProfileView profile = (ProfileView) owner;
                AlertDialog alert = (AlertDialog) dialog;
                profile.openDialogs.remove(alert);
            }
            case 8 -> {
                FriendRequestsPanel conversation = (FriendRequestsPanel) owner;
                Dialog shown = dialog;
                conversation.dialogs.remove(shown);
            }
            case 9 -> {
                PrivacySettingsView privacy = (PrivacySettingsView) owner;
                Dialog shown = dialog;
                privacy.dialogs.remove(shown);
            }
            case 10 -> {
                SettingsPage settings = (SettingsPage) owner;
                Dialog shown = dialog;
                settings.dialogs.remove(shown);
            }
            // Also reached by mode 11. Here the list is an ArrayList, so removing a dialog that
            // close() has already cleared changes nothing.
            default -> {
                ContactLabelsPage labels = (ContactLabelsPage) owner;
                Dialog shown = dialog;
                labels.dialogs.remove(shown);
            }
        }
    }
}

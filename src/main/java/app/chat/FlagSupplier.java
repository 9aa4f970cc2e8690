/*
 * Answers whether a target object may still act, dispatching on kind to the matching check. The
 * target is cast per kind, so a mismatched pair throws ClassCastException.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class FlagSupplier implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public FlagSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return ((FriendAddView) target).canSearch();
            case 1:
                return ((ChatDialogManager) target).canShow();
            case 2: {
                FileDownloadDialog dialog = (FileDownloadDialog) target;
                // A download dialog reports false once cancelled, even when canShow() would allow
                // it.
                return dialog.canShow() && !dialog.cancelled;
            }
            case 3:
                return ((ProfileView) target).canShow();
            case 4:
                return ((CheckinView) target).canRequest();
            case 5:
                return ((PrivacySettingsView) target).canShowDialogs();
            case 6: {
                NativeChatActivity activity = (NativeChatActivity) target;
                // The activity counts as usable only while it is neither finishing nor destroyed.
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            default:
                return ((ContactProfileView) target).isActive();
        }
    }
}

/*
 * Answers whether a UI owner is still in a state worth updating: kind 0 and the default need the
 * page active and its dialog showing, and kind 1 needs the profile view showable and still
 * displaying the profile whose id was captured.
 */
package app.chat;

import android.app.Dialog;

import java.util.function.BooleanSupplier;

public final class DialogShowingCheck implements BooleanSupplier {
    public final int kind;
    public final AutoCloseable owner;
    public final Object subject;

    /**
     * owner and subject must have the types the kind expects, otherwise getAsBoolean throws
     * ClassCastException.
     */
    public DialogShowingCheck(AutoCloseable owner, Object subject, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                ProfilePage profilePage = (ProfilePage) this.owner;
                Dialog dialog = (Dialog) this.subject;
                return profilePage.isActive() && dialog.isShowing();
            case 1:
                ProfileView profileView = (ProfileView) this.owner;
                String id = (String) this.subject;
                // Returns false once the view shows another profile; optString yields an empty
                // string for a missing id, which matches only an empty captured id.
                return profileView.canShow() && id.equals(profileView.profileData.optString("id"));
            default:
                ContactProfileView contactProfileView = (ContactProfileView) this.owner;
                Dialog contactDialog = (Dialog) this.subject;
                return contactProfileView.isActive() && contactDialog.isShowing();
        }
    }
}

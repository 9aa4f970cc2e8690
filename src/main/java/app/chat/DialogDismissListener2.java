package app.chat;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
  public final int kind;
  public final AutoCloseable owner;
  public final MomentsView closeable;
  public final Dialog dialog;

  public DialogDismissListener2(AutoCloseable owner, MomentsView closeable, Dialog dialog, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.closeable = closeable;
    this.dialog = dialog;
  }

  @Override
  public final void onDismiss(DialogInterface ignored) {
    // Kind 0 means the owner is a ProfileEditor. Any other kind casts it to ContactProfileView, so a
    // mismatched owner throws ClassCastException.
    switch (kind) {
      case 0: {
        ProfilePage editor = (ProfilePage) owner;
        // The view is closed before the dialog is dropped from the owner's tracked list.
        closeable.close();
        editor.dialogs.remove(dialog);
        break;
      }
      default: {
        ContactProfileView panel = (ContactProfileView) owner;
        closeable.close();
        panel.dialogs.remove(dialog);
        break;
      }
    }
  }
}

/*
 * A full-screen light dialog that calls populate on its PrivacySettingsView each time the window
 * regains focus, but only while canShowDialogs still returns true.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;

public final class LoadingDialog extends Dialog {
  public final PrivacySettingsView session;

  public LoadingDialog(PrivacySettingsView session, Activity owner) { super(owner, android.R.style.Theme_Material_Light_NoActionBar); this.session = session; }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && session.canShowDialogs()) session.populate();
  }
}

/*
 * Applies the result of a privacy-settings request to PrivacySettingsView. Mode 0 sets findByPhone
 * from allowPhoneSearch, and any other mode sets showPhoneToFriends from sharePhoneWithFriends.
 */
package app.chat;

import org.json.JSONObject;

public final class PhoneSearchCallback implements JsonCallback {
   public final int mode;
   public final PrivacySettingsView owner;

   public PhoneSearchCallback(PrivacySettingsView owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void onResult(JSONObject result, Exception error) {
      switch (this.mode) {
         case 0:
            PrivacySettingsView view = this.owner;
            // The whole result is ignored once the view can no longer show dialogs. Otherwise the
            // lock is lifted and populate runs whether the call failed or not.
            if (view.canShowDialogs()) {
               view.locked = false;
               if (error != null) {
                  view.resultCallback.accept(error);
               } else {
                  view.findByPhone = result.optBoolean("allowPhoneSearch");
               }

               view.populate();
            }
            break;
         default:
            PrivacySettingsView settingsView = this.owner;
            if (settingsView.canShowDialogs()) {
               settingsView.locked = false;
               if (error != null) {
                  settingsView.resultCallback.accept(error);
               } else {
                  settingsView.showPhoneToFriends = result.optBoolean("sharePhoneWithFriends", false);
               }

               settingsView.populate();
            }
      }

   }
}

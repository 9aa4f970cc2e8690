/*
 * Handles the server reply after a conversation's pin or mute state was changed. On error the
 * activity handles it. On success a copy of the conversation settings gets the new pinned and
 * muted values and replaces the open conversation when the ids match; the user is told it was
 * saved, and messages reload.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class PinMuteSaveCallback implements JsonCallback {
   public final NativeChatActivity activity;
   public final boolean muted;
   public final boolean pinned;
   public final int position;
   public final JSONObject settings;

   public PinMuteSaveCallback(NativeChatActivity activity, JSONObject settings, int position, boolean pinned, boolean muted) {
      this.activity = activity;
      this.settings = settings;
      this.position = position;
      this.pinned = pinned;
      this.muted = muted;
   }

   @Override
   public final void onResult(JSONObject result, Exception error) {
      JSONObject settings = this.settings;
      NativeChatActivity activity = this.activity;
      if (error != null) {
         activity.handleError(error);
      } else {
         JSONObject updated;
         try {
            // The round-trip through a string gives a separate object, so the stored settings are
            // left unchanged. If copying or setting pinned fails, the saved toast and the reload
            // still run.
            updated = new JSONObject(settings.toString());
         } catch (Exception e) {
            activity.toast("已保存");
            activity.loadMessages(false);
            return;
         }

         // Position 0 toggles the pin, position 1 toggles the mute; both are stored as 1/0.
         int position = this.position;
         boolean pinned = this.pinned;
         int pinnedValue = (position == 0 ? !pinned : pinned) ? 1 : 0;

         try {
            updated.put("pinned", pinnedValue);
         } catch (Exception e) {
            activity.toast("已保存");
            activity.loadMessages(false);
            return;
         }

         boolean muted = this.muted;
         // For example, at position 1 muted false gives 1 and muted true gives 0, while at
         // position 0 muted true stays 1.
         int mutedValue = (position == 1 ? muted : !muted) ? 0 : 1;

         try {
            updated.put("muted", mutedValue);
            if (settings.optString("id").equals(activity.currentConversationId())) {
               activity.currentConversation = updated;
            }
         } catch (Exception e) {
         }

         activity.toast("已保存");
         activity.loadMessages(false);
      }
   }
}

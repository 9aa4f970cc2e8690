/*
 * Handles a conversation's context-menu choice. Item 2 opens group info or the peer's relationship
 * view. Any other item sends a PATCH to the conversation preferences, and PinMuteSaveCallback
 * applies the result.
 */
package app.chat;

import android.content.DialogInterface;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * 会话菜单：置顶、免打扰或跳转资料。
 */
public final class ConversationMenuListener implements DialogInterface.OnClickListener {
  public final NativeChatActivity activity;

  public final JSONObject conversation;

  public final boolean pinned;

  public final boolean muted;

  public ConversationMenuListener(NativeChatActivity activity, JSONObject conversation, boolean pinned, boolean muted) {
    this.activity = activity;
    this.conversation = conversation;
    this.pinned = pinned;
    this.muted = muted;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    NativeChatActivity activity = this.activity;
    JSONObject conversation = this.conversation;
    final boolean pinned = this.pinned;
    final boolean muted = this.muted;

    // Item 2 sends no request: group conversations open group info, and others pass peer_id as
    // sender_id to the relationship view.
    if (which == 2) {
      if (conversation.optString("kind").equals("group")) {
        activity.showGroupInfo();
        return;
      }
      String peerId = conversation.optString("peer_id");
      activity.openRelationship(ApiClient.jsonOf("sender_id", peerId));
      return;
    }
    ApiClient api = activity.api;
    String path = "/chat/conversations/" + conversation.optString("id") + "/preferences";
    JsonCallback callback = new PinMuteSaveCallback(activity, conversation, which, pinned, muted);
    // Only the chosen flag is flipped and the other is resent unchanged, e.g. which 0 with pinned
    // true and muted false sends pinned false, muted false.
    api.post("PATCH", path, ApiClient.jsonOf("pinned", (which == 0) ? !pinned : pinned, "muted", (which == 1) ? !muted : muted), callback);
  }
}

/*
 * Holds an activity, two identifier strings and a payload captured when a dialog was built. On
 * confirm it either starts an image upload or posts a group-invite join request. The payload's
 * type depends on mode: a Uri for mode 0 and a String otherwise, and a mismatch makes the cast
 * throw ClassCastException.
 */
package app.chat;

import android.content.DialogInterface;
import android.net.Uri;

import cn.cyvenor.qingchat.NativeChatActivity;

/** Dialog confirm handler shared by two prompts; {@code mode} selects which one. */
public final class PendingActionListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final NativeChatActivity activity;
  public final String groupCode;
  public final String ownerId;
  public final Comparable payload;

  public PendingActionListener(NativeChatActivity activity, String groupCode, String ownerId, Comparable payload, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.groupCode = groupCode;
    this.ownerId = ownerId;
    this.payload = payload;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    int mode = this.mode;
    Comparable payload = this.payload;
    String ownerId = this.ownerId;
    String groupCode = this.groupCode;
    NativeChatActivity activity = this.activity;
    switch (mode) {
      case 0:
        // Only act if the activity is still on the same user and conversation.
        Uri imageUri = (Uri) payload;
        // Example: built with groupCode "u1" and ownerId "c9", the upload is dropped if the
        // activity has since moved to conversation "c7".
        if (groupCode.equals(activity.currentUserId())
            && ownerId.equals(activity.currentConversationId())) {
          activity.uploadImage(imageUri);
        }
        break;

      default:
        String body = (String) payload;
        // Uri.encode percent-escapes the code, so a slash or space cannot change the path. The
        // request body is ApiClient.jsonOf() with no arguments, while ownerId and the String
        // payload go only to the callback.
        String prepared = "/chat/group-invites/" + Uri.encode(groupCode) + "/join";
        activity.api.post("POST", prepared, ApiClient.jsonOf(), new ChatActionCallback(activity, 0, ownerId, body));
        break;
    }
  }
}

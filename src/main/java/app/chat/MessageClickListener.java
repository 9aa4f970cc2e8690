/*
 * Decides what a tap on a chat message does, checking in order. Selection mode toggles the
 * message, and a failed send is posted again. An incoming audio file plays or stops, another
 * incoming file opens as an attachment, and incoming text may open a live room, a shared contact
 * or a map location. An outgoing message that has not failed does nothing.
 */
package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class MessageClickListener implements View.OnClickListener {
  public final ChatAdapter holder;
  public final JSONObject message;
  public final String status;
  public final boolean outgoing;
  public final String fileId;
  public final String mimeType;
  public final MessageViewHolder viewHolder;
  public final boolean fromSelf;
  public final String title;
  public final String text;

  public MessageClickListener(ChatAdapter holder, JSONObject message, String status, boolean outgoing, String fileId, String mimeType, MessageViewHolder viewHolder, boolean fromSelf, String title, String text) {
    this.holder = holder;
    this.message = message;
    this.status = status;
    this.outgoing = outgoing;
    this.fileId = fileId;
    this.mimeType = mimeType;
    this.viewHolder = viewHolder;
    this.fromSelf = fromSelf;
    this.title = title;
    this.text = text;
  }

  @Override
  public final void onClick(View view) {
    ChatAdapter holder = this.holder;
    JSONObject message = this.message;
    String status = this.status;
    boolean outgoing = this.outgoing;
    String fileId = this.fileId;
    String mimeType = this.mimeType;
    MessageViewHolder viewHolder = this.viewHolder;
    boolean fromSelf = this.fromSelf;
    String title = this.title;
    String text = this.text;
    NativeChatActivity activity = holder.activity;
    // Selection mode comes first, so while selecting, even a failed message is only toggled and
    // not resent.
    if (activity.selectionMode) {
      activity.toggleSelection(message);
      return;
    }
    if (status.equals("failed")) {
      activity.postMessage(activity.currentConversationId(), message);
      return;
    }
    if (!outgoing && !fileId.isEmpty() && mimeType.startsWith("audio/")) {
      AudioPlayer player = activity.audioPlayer;
      String url = ApiClient.origin() + "/api/chat/files/" + Uri.encode(fileId) + "?inline=1";
      String messageId = message.optString("id");
      TextView button = viewHolder.contentView;
      // The bubble's current text is saved as idleText before the loading label replaces it.
      String idleText = button.getText().toString();
      VoiceHeardMarker onHeard = new VoiceHeardMarker(holder, fromSelf, title, message, viewHolder);
      // The match is checked before stop(), so a tap on the message already playing only stops it,
      // and any other tap stops the current clip and starts this one.
      boolean sameMessage = messageId.equals(player.activeTag);
      player.stop();
      if (sameMessage)
        return;
      player.activeTag = messageId;
      player.activeView = button;
      player.idleText = idleText;
      button.setTag(messageId);
      button.setText("加载中…");
      int generation = player.generation;
      player.executor.execute(new RunnableTask(player, url, generation, onHeard));
      return;
    }
    if (!outgoing && !fileId.isEmpty()) {
      activity.openAttachment(message);
      return;
    }
    if (!outgoing) {
      String liveRoomId = LiveRoomCard.parseRoomLink(text);
      if (!liveRoomId.isEmpty()) {
        activity.startActivity(new Intent(activity, LiveDemoActivity.class).putExtra("fragment", liveRoomId));
        return;
      }
      int markerIndex;
      // A contact card ends with a line holding the origin plus "/#contact=" and the id. The
      // substring offset adds the origin length and 11, the length of the newline plus
      // "/#contact=", so it lands on the id.
      if (text.startsWith("[期聊名片] ")) {
        markerIndex = text.lastIndexOf("\n" + ApiClient.origin() + "/#contact=");
        if (markerIndex >= 0) {
          String userId = Uri.decode(text.substring(markerIndex + ApiClient.origin().length() + 11));
          // The decoded id must be 1 to 100 letters, digits or hyphens; anything else falls
          // through and the tap does nothing.
          if (userId.matches("[A-Za-z0-9-]{1,100}")) {
            activity.openRelationship(ApiClient.jsonOf("sender_id", userId));
            return;
          }
        }
      } else if (text.startsWith("[位置] ")) {
        markerIndex = text.lastIndexOf("\ngeo:");
        if (markerIndex >= 0) {
          // The substring skips the newline so location starts at "geo:". Only the form
          // geo:lat,lng with optional minus signs and digits or dots is opened, e.g.
          // geo:31.2,-121.4.
          String location = text.substring(markerIndex + 1);
          if (location.matches("geo:-?[0-9.]+,-?[0-9.]+"))
            try {
              activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(location)));
            } catch (Exception error) {
              activity.toast("未安装支持此位置的地图应用");
            }
        }
      }
    }
  }
}

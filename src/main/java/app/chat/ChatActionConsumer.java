/*
 * Routes an asynchronous chat result back into the activity, with kind choosing how val is cast
 * and handled. Kinds 0, 1 and the default compare the captured chatId and peerId against the
 * activity's current user and conversation before acting, so results that arrive after the user
 * has left that chat are dropped or only partly applied. Kind 2 opens a confirmation dialog, and
 * kind 3 starts a profile request whose response goes to a JsonResponseHandler.
 */
package app.chat;

import android.app.AlertDialog;
import android.net.Uri;

import androidx.core.content.FileProvider;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ChatActionConsumer implements Consumer {
  /**
   * Selects the branch in accept: 0 expects a File, 1 and 2 a JSONObject, 3 a contact JSONObject
   * with an id, and any other value a String message.
   */
  public final int kind;
  public final NativeChatActivity activity;
  public final String chatId;
  public final String peerId;

  public ChatActionConsumer(NativeChatActivity activity, int kind, String chatId, String peerId) {
    this.kind = kind;
    this.activity = activity;
    this.chatId = chatId;
    this.peerId = peerId;
  }

  @Override
  public final void accept(Object val) {
    int carrIndex = kind;
    String peer = peerId;
    String target = chatId;
    NativeChatActivity nativeChatActivity = activity;
    switch (carrIndex) {
      case 0: {
        File tempFile = (File) val;
        // Only send if the user is still in the same chat
        if (target.equals(nativeChatActivity.currentUserId()) && peer.equals(nativeChatActivity.currentConversationId())) {
          try {
            // The file and its content URI are stored on the activity before the upload starts.
            nativeChatActivity.captureFile = tempFile;
            // The authority is the package name plus the .capture suffix and must match a
            // FileProvider declared in the manifest, or getUriForFile throws and the catch branch
            // runs.
            Uri contentUri = FileProvider.getUriForFile(nativeChatActivity, nativeChatActivity.getPackageName() + ".capture", tempFile);
            nativeChatActivity.captureUri = contentUri;
            nativeChatActivity.uploadImage(contentUri);
          } catch (Exception e) {
            // On any failure the temp file is deleted and a fixed error toast is shown.
            tempFile.delete();
            nativeChatActivity.toast("\u5f55\u97f3\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
          }
        } else {
          tempFile.delete();
        }
        break;
      }
      case 1: {
        JSONObject checked = (JSONObject) val;
        if (target.equals(nativeChatActivity.currentUserId()) && peer.equals(nativeChatActivity.currentConversationId())) {
          nativeChatActivity.currentConversation = checked;
        }
        // Messages reload even when the chat changed; only the conversation is gated on a match.
        nativeChatActivity.loadMessages(false);
        break;
      }
      case 2: {
        JSONObject item = (JSONObject) val;
        new AlertDialog.Builder(nativeChatActivity)
            .setTitle("\u53d1\u9001\u6536\u85cf").setMessage("\u5c06\u8fd9\u6761\u6536\u85cf\u53d1\u9001\u5230\u5f53\u524d\u804a\u5929\uff1f")
            .setNegativeButton("\u53d6\u6d88", null)
            .setPositiveButton("\u53d1\u9001", new ChatDialogClickListener(nativeChatActivity, target, peer, item)).show();
        break;
      }
      case 3: {
        JSONObject contact = (JSONObject) val;
        String contactId = contact.optString("id");
        // The contact id is URI-encoded, so slashes or spaces in it stay inside one path segment.
        nativeChatActivity.api.get("/chat/contacts/" + Uri.encode(contactId) + "/profile", new JsonResponseHandler(nativeChatActivity, target, peer, contact, 5));
        break;
      }
      default: {
        String text = (String) val;
        if (target.equals(nativeChatActivity.currentUserId()) && peer.equals(nativeChatActivity.currentConversationId())) {
          nativeChatActivity.sendMessage(peer, text, null, null);
        }
        break;
      }
    }
  }
}

/*
 * A long-click handler whose action code chooses between opening a ChatArchivePanel item menu and
 * copying voice transcript text to the clipboard.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Action 0 expects a ChatArchivePanel and a JSONObject. Any other action expects a
 * ChatAdapter and a String (a voice message's transcript).
 */
public final class LongClickAction implements View.OnLongClickListener {
  public final int action;
  public final Object target;
  public final Object data;

  public LongClickAction(Object target, Object data, int action) {
    this.action = action;
    this.target = target;
    this.data = data;
  }

  @Override public boolean onLongClick(View view) {
    switch (action) {
      case 0:
        ((ChatArchivePanel)target).showItemMenu((JSONObject)data);
        return true;
      default:
        ChatAdapter adapter = (ChatAdapter)target;
        String text = (String)data;
        NativeChatActivity activity = adapter.activity;
        // A null transcript returns false, leaving the long click unconsumed for other handlers.
        if (text == null) return false;
        ClipboardManager clipboard =
            (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text as a plain-text clip and confirms with a toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("语音文字", text));
        activity.toast("已复制");
        return true;
    }
  }
}

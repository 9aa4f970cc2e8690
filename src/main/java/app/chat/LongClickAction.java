package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Action 0 expects an ItemListPanel and a JSONObject. Any other action expects a
 * MessageListAdapter and a String.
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
        ((ItemListPanel)target).showItemMenu((JSONObject)data);
        return true;
      default:
        MessageListAdapter adapter = (MessageListAdapter)target;
        String text = (String)data;
        NativeChatActivity activity = adapter.activity;
        // With no text the long press is left unconsumed by returning false.
        if (text == null) return false;
        ClipboardManager clipboard =
            (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("语音文字", text));
        activity.showToast("已复制");
        return true;
    }
  }
}

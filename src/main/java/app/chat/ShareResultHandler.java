/*
 * Callback for one send in a share that goes through conversations one at a time. On success it
 * records key in sentKeys and calls sendToConversations with index + 1, reusing the same items,
 * shareId, message, extras and callback. On failure the chain stops, the callback receives a retry
 * message, and sentKeys still holds the keys already sent.
 */
package app.chat;

import cn.cyvenor.qingchat.LiveDemoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/** 逐个会话分享的发送结果回调：成功后记下已发送的会话并继续发送下一个。 */
public final class ShareResultHandler implements JsonCallback {
  public final LiveDemoActivity activity;
  public final ActionConsumer3 callback;
  public final HashSet sentKeys;
  public final String key;
  public final ArrayList items;
  public final int index;
  public final String shareId;
  public final String message;
  public final HashMap extras;

  public ShareResultHandler(LiveDemoActivity activity, ActionConsumer3 callback, HashSet sentKeys, String key, ArrayList items, int index, String shareId, String message, HashMap extras) {
    super();
    this.activity = activity;
    this.callback = callback;
    this.sentKeys = sentKeys;
    this.key = key;
    this.items = items;
    this.index = index;
    this.shareId = shareId;
    this.message = message;
    this.extras = extras;
  }

  @Override
  public final void onResult(JSONObject ignoredResponse, Exception error) {
    LiveDemoActivity host = activity;
    ActionConsumer3 cb = callback;
    // The response body is never read; success is judged only by error being null.
    if (error != null) {
      cb.accept("分享未完成，请重试；已成功发送的不会重复发送。");
      return;
    }
    // The key is recorded before the next send, so the shared set already lists it when the next
    // step runs.
    sentKeys.add(key);
    int next = index + 1;
    host.sendToConversations(items, next, shareId, message, extras, sentKeys, cb);
  }
}

/*
 * Applies the outcome of one message-list load on the chat screen, but only if its requestId still
 * equals sessionGeneration. It then scrolls to the latest message or reveals the jump-to-latest
 * button, and asks the timing sampler to wait for a draw of the message list.
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

/** 仅当请求仍是最新一次时更新消息列表状态，列表有内容时再交给回调处理。 */
public final class RefreshTask implements Runnable {
  public final NativeChatActivity activity;
  public final int requestId;
  public final boolean keepLoading;
  public final RenderTimingSampler callback;
  public final String tag;

  public RefreshTask(NativeChatActivity activity, int requestId, boolean keepLoading, RenderTimingSampler callback, String tag) {
    super();
    this.activity = activity;
    this.requestId = requestId;
    this.keepLoading = keepLoading;
    this.callback = callback;
    this.tag = tag;
  }

  @Override
  public final void run() {
    NativeChatActivity chat = activity;
    int id = requestId;
    // Any mismatch with sessionGeneration makes this task stale, so it returns before touching the
    // UI.
    if (id != chat.sessionGeneration) {
      return;
    }
    // When keepLoading is set, the list always scrolls to the latest message. Otherwise the jump
    // button is shown only when the list is not already at the bottom.
    if (keepLoading) {
      chat.scrollToLatest(false);
    } else if (!chat.isAtBottom()) {
      chat.scrollToLatestButton.setVisibility(View.VISIBLE);
    }
    RenderTimingSampler callback = this.callback;
    // Sampling is skipped when no callback is given or the adapter has no items. The supplier
    // carries the same request id.
    if (callback != null
        && chat.chatAdapter.getItemCount() > 0) {
      callback.awaitDraw(chat.messageList, tag, new StateCheckSupplier(chat, id, 0));
    }
  }
}

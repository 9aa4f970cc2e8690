/*
 * Handles one page of comment results inside a moments dialog. On error it appends a retry link.
 * Otherwise it adds one text row per comment, an empty-state row when a first page (cursor 0) is
 * empty, and a "load more" link whose listener carries the next cursor.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** 评论分页加载结果回调：追加评论行，必要时追加“加载更多”按钮。 */
public final class CommentLoader implements JsonCallback {
  public final MomentsView host;
  public final AlertDialog dialog;
  public final LinearLayout container;
  public final JSONObject comment;
  public final long cursor;

  public CommentLoader(MomentsView host, AlertDialog dialog, LinearLayout container, JSONObject comment, long cursor) {
    super();
    this.host = host;
    this.dialog = dialog;
    this.container = container;
    this.comment = comment;
    this.cursor = cursor;
  }

  @Override
  public final void onResult(JSONObject result, Exception error) {
    MomentsView m = host;
    // The result is dropped if the host is no longer alive or the dialog has closed while the
    // request was in flight, so no views are added to a dead dialog.
    if (!m.isAlive() || !dialog.isShowing()) {
      return;
    }
    LinearLayout content = container;
    JSONObject entry = comment;
    if (error != null) {
      // On error the result is not read, and the retry link gets a JsonResultRunnable built with
      // the same container, comment and dialog.
      content.addView(m.linkText("加载失败 · 重试", new JsonResultRunnable(m, content, entry, dialog, 5)));
      return;
    }
    ArrayList items = MomentsView.toObjectList(result.optJSONArray("items"));
    for (Object object : items) {
      JSONObject item = (JSONObject) object;
      TextView itemView = m.createText(14, 0xff162b31, item.optString("name") + "：" + item.optString("body"));
      itemView.setPadding(0, m.dp(8), 0, m.dp(8));
      content.addView(itemView);
    }
    // Only the first page shows the empty-state text; an empty later page adds nothing.
    if (cursor == 0 && items.isEmpty()) {
      content.addView(m.createText(14, 0xff7e899b, "还没有评论"));
    }
    // The next cursor is the seq of the last item, so items with seq 11, 12 and 13 give 13. When
    // hasMore is set but the page is empty, no button is added and paging stops.
    if (result.optBoolean("hasMore") && !items.isEmpty()) {
      long next = ((JSONObject) items.get(items.size() - 1)).optLong("seq");
      // The listener given here is replaced on the next line by MoreCommentsListener.
      TextView moreButton = m.linkText("加载更多评论", new ClassInitTask(4));
      moreButton.setOnClickListener(new MoreCommentsListener(m, content, moreButton, entry, next, dialog));
      content.addView(moreButton);
    }
  }
}

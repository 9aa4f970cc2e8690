/*
 * Builds a group chat's announcement strip and an @-mention button for NativeChatActivity. The
 * constructor creates both views, starting the header hidden, and wires the mention button.
 * loadGroup fetches the group through ApiClient and hands the reply to GroupInfoCallback together
 * with a request token. loadGroup and close both increment requestId, so a callback that compares
 * its token with requestId can tell when its request was superseded or closed. showTextDialog
 * keeps at most one dialog open, and isMentioned checks a message's mention list.
 */
package app.chat;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupAnnouncementPanel implements AutoCloseable {
  public final NativeChatActivity activity;
  public final ApiClient api;
  public final String groupId;
  public final String groupName;
  public final SessionMatchCondition canShow;
  public final ActionConsumer listener;
  public final NativeChatConsumer groupCache;
  public final LinearLayout header;
  public final TextView announcementText;
  public final FrameLayout mentionBar;
  public final TextView mentionButton;
  public int requestId;
  public AlertDialog dialog;
  public boolean showNames = true, loading, closed;
  public int count;

  public GroupAnnouncementPanel(NativeChatActivity activity, ApiClient api, String groupId,
      String groupName, SessionMatchCondition canShow, ActionConsumer listener,
      NativeChatConsumer groupCache) {
    this.activity = activity;
    this.api = api;
    this.groupId = groupId;
    this.groupName = groupName;
    this.canShow = canShow;
    this.listener = listener;
    this.groupCache = groupCache;
    // The header row holds an icon, a one-line announcement text ellipsized at the end and a
    // trailing arrow, on a rounded light-green background.
    header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), dp(10), dp(12), dp(10));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFE4F0E3);
    background.setCornerRadius(dp(12));
    header.setBackground(background);
    LinearLayout.LayoutParams headerParams =
        new LinearLayout.LayoutParams(-1, -2);
    headerParams.setMargins(dp(14), dp(4), dp(14), dp(6));
    header.setLayoutParams(headerParams);
    TextView bullet = newTextView(21, 0xFF14543C, "\u266c");
    bullet.setContentDescription("\u7fa4\u516c\u544a");
    header.addView(new IconView2(activity, "announcement", 0xFF14543C),
        new LinearLayout.LayoutParams(dp(24), dp(24)));
    announcementText =
        newTextView(14, 0xFF245C42, "");
    announcementText.setMaxLines(1);
    announcementText.setEllipsize(TextUtils.TruncateAt.END);
    announcementText.setPadding(dp(10), 0, dp(8), 0);
    ChatUtils.addWeighted(1.0F, 0, -2, header, announcementText);
    header.addView(newTextView(26, 0xFF14543C, "\u203a"));
    header.setVisibility(View.GONE);

    mentionBar = new FrameLayout(activity);
    mentionButton = newTextView(14, 0xFF174F3F,
        "@  @\u6211  \u2303");
    mentionButton.setGravity(Gravity.CENTER);
    mentionButton.setPadding(dp(14), dp(8), dp(14), dp(8));
    GradientDrawable mentionBackground = new GradientDrawable();
    mentionBackground.setColor(0xFFFFFFFF);
    mentionBackground.setCornerRadius(dp(22));
    mentionButton.setBackground(mentionBackground);
    mentionButton.setElevation(dp(2));
    mentionButton.setContentDescription("查看提及我的群消息");
    FrameLayout.LayoutParams mentionParams =
        new FrameLayout.LayoutParams(-2, dp(44), Gravity.END);
    mentionParams.setMargins(dp(12), dp(6), dp(14), dp(8));
    mentionBar.addView(mentionButton, mentionParams);
    mentionButton.setOnClickListener(new MentionSearchClickListener(this, 0));
  }

  public void loadGroup() {
    // Pre-increment gives this request a token above every earlier one; after two loads requestId
    // is 2, and only the callback holding 2 matches.
    final int token = ++requestId;
    api.get("/chat/groups/" + Uri.encode(groupId), new GroupInfoCallback(this, token, 0));
  }

  @Override public void close() {
    closed = true;
    // Incrementing requestId here makes every outstanding token differ from the current id.
    requestId++;
    if (dialog != null) dialog.dismiss();
  }

  public boolean isAvailable() {
    return !closed && canShow.getAsBoolean();
  }

  public void showTextDialog(String title, String text) {
    // The previous dialog is dismissed first so that dialog always refers to the one on screen.
    if (dialog != null) dialog.dismiss();
    TextView body = newTextView(16, 0xFF182A26, text);
    body.setTextIsSelectable(true);
    body.setPadding(dp(20), dp(12), dp(20), dp(12));
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(body);
    dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroller)
        .setPositiveButton("\u77e5\u9053\u4e86", null).show();
  }

  public TextView newTextView(int spSize, int color, String text) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(spSize);
    view.setTextColor(color);
    return view;
  }

  public int dp(int value) {
    // Converts dp to pixels with rounding: 12dp at density 2.75 gives 33.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /** Returns whether the message, unless recalled, lists the given id among its mentions. */
  public static boolean isMentioned(String me, JSONObject item) {
    // An empty id never matches, and a positive recalled_at marks the message as recalled.
    if (me.isEmpty() || item.optLong("recalled_at") > 0) return false;
    try {
      Object raw = item.opt("mention_ids");
      // mention_ids may be a JSONArray or a JSON array encoded as a string; any other type, or a
      // missing key, counts as empty. A malformed string throws JSONException and yields false.
      // Entries are compared as strings, so a numeric 42 matches "42".
      JSONArray values = raw instanceof JSONArray ? (JSONArray) raw
          : new JSONArray(raw instanceof String ? (String) raw : "[]");
      for (int index = 0; index < values.length(); index++)
        if (me.equals(values.optString(index))) return true;
      return false;
    } catch (org.json.JSONException ignored) {
      return false;
    }
  }

}

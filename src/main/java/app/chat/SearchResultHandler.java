/*
 * Applies a user-search response to the friend-add view. It ignores responses that are no longer
 * current, re-enables the search button, and reports errors. It then filters the returned users
 * and appends one tappable row per match to resultContainer. requestId is matched against the
 * view's searchSeq, so only the response to the latest request is applied.
 */
package app.chat;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** A stale search response must not clear or replace its newer result. */
public final class SearchResultHandler implements JsonCallback {
    public final FriendAddView panel; public final int requestId; public final boolean exactMatch; public final String query;
    public SearchResultHandler(FriendAddView panel, int requestId, boolean exactMatch, String query) { this.panel = panel; this.requestId = requestId; this.exactMatch = exactMatch; this.query = query; }
    @Override
    public void onResult(JSONObject data, Exception error) {
        // With searches 4 and 5 sent and searchSeq at 5, the reply to 4 returns here. It leaves
        // the button and the status text untouched, and the same happens once canSearch() is
        // false.
        FriendAddView page = panel; TextView status = page.statusText; if (!page.canSearch() || requestId != page.searchSeq) return;
        page.searchButton.setEnabled(true);
        if (error != null) { status.setText("搜索失败，请点击搜索重试"); return; }
        java.util.ArrayList<JSONObject> users = new java.util.ArrayList();
        // Non-exact searches keep only users whose handle equals the query ignoring case. Query
        // "Ann" keeps handle "ann" but drops "anna". Exact searches keep every returned user.
        for (Object item : MomentsView.toObjectList(data.optJSONArray("users"))) { JSONObject user = (JSONObject) item; if (exactMatch || query.equalsIgnoreCase(user.optString("handle"))) users.add(user); }
        // The status text depends on the filtered list, not on the raw response size.
        status.setText(users.isEmpty() ? "未找到用户，或对方不允许通过手机号搜索。" : "找到以下用户，点击查看资料并添加。");
        for (JSONObject user : users) {
            LinearLayout row = page.newRow(); GradientDrawable background = ChatUtils.solidDrawable(-1); background.setCornerRadius(page.dp(14)); row.setBackground(background); row.setPadding(page.dp(14), page.dp(12), page.dp(14), page.dp(12));
            ImageView avatar = new CircleImageView(page.activity, false, 10); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The avatar is loaded by notifier.loadSmall with the image value and the user id.
            page.notifier.loadSmall(avatar, ApiClient.optStringOrEmpty("image", user), user.optString("id")); row.addView(avatar, new LinearLayout.LayoutParams(page.dp(48), page.dp(48)));
            LinearLayout info = page.newColumn(); info.setPadding(page.dp(12), 0, 0, 0); info.addView(page.newText(17, 0xff13263c, user.optString("name"))); info.addView(page.newText(13, 0xff7e8ca4, user.optString("handle")));
            // The info column gets zero width and weight 1, so it takes the space between the
            // avatar and the arrow. A tap passes that user to ActionClickListener5 with kind 2.
            ChatUtils.addSized(0, -2, 1f, row, info); row.addView(page.newText(25, 0xff7e8ca4, "›")); row.setOnClickListener(new ActionClickListener5(page, user, 2)); page.resultContainer.addView(row);
        }
    }
}

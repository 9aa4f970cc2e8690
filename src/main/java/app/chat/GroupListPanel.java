/*
 * Builds the group-chat list screen in code and renders the groups list filtered by the search
 * text. The constructor lays out a top bar and a scrolling body holding a search box, a
 * create-group row, a count label, the list container and a summary. The back button, add icon and
 * create row use SheetClickListener kinds 0 to 2, and each rendered row gets an
 * ActionClickListener5 that carries its group. refreshList rebuilds every row from groups. close
 * tears down the image loader and dialog once, and isActive checks the closed flag, the activity's
 * finishing state and the host's canShow.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 群聊列表页：搜索、发起群聊以及已加入的群聊列表。 */
public final class GroupListPanel implements AutoCloseable {
  public final Activity activity;
  public final ApiClient api;
  public final FlagSupplier host;
  public final ImageLoader imageLoader = new ImageLoader();
  public final Runnable onClose;
  public final Consumer onOpen;
  public final Consumer onError;
  /**
   * Holds the portrait views created by the last refreshList; the next refresh passes each one to
   * loadThumbnail with an empty url before dropping them.
   */
  public final ArrayList<ImageView> imageViews = new ArrayList<>();
  /**
   * The source data for refreshList, which renders matching entries in list order.
   */
  public final ArrayList<JSONObject> groups = new ArrayList<>();
  public final LinearLayout root;
  public final TextView countLabel;
  public final EditText searchInput;
  public final LinearLayout listContainer;
  public final TextView summaryView;
  /**
   * Current user id; when it is empty, no row shows the owner badge.
   */
  public final String ownerId;
  /**
   * Dismissed by close only when it has been set; it may stay null.
   */
  public Dialog dialog;
  /**
   * Set by close before any teardown, so a second close returns early.
   */
  public boolean closed;
  /**
   * Rises at most once per instance, because close counts only on the first call.
   */
  public int closeCount;

  public GroupListPanel(NativeChatActivity activity, ApiClient api, String ownerId, FlagSupplier host, Runnable onClose, Consumer onOpen, Consumer onError) {
    this.activity = activity;
    this.api = api;
    this.ownerId = ownerId;
    this.host = host;
    this.onClose = onClose;
    this.onOpen = onOpen;
    this.onError = onError;
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xfff8fcfa);

    LinearLayout top = newRow();
    final TextView backButton = newText(32, 0xff11263b, "‹");
    backButton.setGravity(Gravity.CENTER);
    backButton.setContentDescription("返回联系人");
    backButton.setOnClickListener(new SheetClickListener(this, 0));
    // The back button is a fixed 60 by 52 dp target on the left of the bar.
    top.addView(backButton, new LinearLayout.LayoutParams(dp(60), dp(52)));
    TextView title = newText(22, 0xff11263b, "群聊");
    title.setTypeface(null, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    // Weight 1 with width 0 lets the title take all the space between the two 60dp buttons,
    // keeping it centred.
    top.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
    FrameLayout add = new FrameLayout(activity);
    add.addView(new IconView2(activity, "add", 0xff087b69), new FrameLayout.LayoutParams(dp(27), dp(27), Gravity.CENTER));
    add.setContentDescription("发起群聊");
    add.setOnClickListener(new SheetClickListener(this, 1));
    top.addView(add, new LinearLayout.LayoutParams(dp(60), dp(52)));
    root.addView(top);

    ScrollView scroll = new ScrollView(activity);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(18), dp(16), dp(28));
    scroll.addView(content);
    // Height 0 with weight 1 lets the scroll body fill everything below the top bar.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout search = newRow();
    search.setPadding(dp(12), 0, dp(10), 0);
    search.setBackground(roundedBackground(0xffeff4f6, 14));
    search.addView(new IconView2(activity, "search", 0xff7d8da2), new LinearLayout.LayoutParams(dp(25), dp(25)));
    searchInput = new EditText(activity);
    searchInput.setSingleLine(true);
    searchInput.setTextSize(16);
    searchInput.setTextColor(0xff11263b);
    searchInput.setHintTextColor(0xff7d8da2);
    searchInput.setHint("搜索群聊");
    searchInput.setBackgroundColor(Color.TRANSPARENT);
    searchInput.setPadding(dp(12), dp(12), 0, dp(12));
    search.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
    content.addView(search);

    LinearLayout create = newRow();
    create.setPadding(dp(14), dp(12), dp(14), dp(12));
    create.setBackground(roundedBackground(0xffffffff, 16));
    FrameLayout plus = new FrameLayout(activity);
    plus.setBackground(roundedBackground(0xffe9f7f2, 12));
    plus.addView(new IconView2(activity, "add", 0xff087b69), new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
    create.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView createLabel = newText(17, 0xff087b69, "发起群聊");
    createLabel.setPadding(dp(18), 0, 0, 0);
    ChatUtils.addWeighted(1.0F, 0, -2, create, createLabel);
    create.addView(newText(24, 0xff7d8da2, "›"));
    create.setOnClickListener(new SheetClickListener(this, 2));
    LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(-1, -2);
    createParams.topMargin = dp(16);
    content.addView(create, createParams);

    // Shows a loading placeholder until the first refreshList replaces it with the group count.
    countLabel = newText(15, 0xff7d8da2, "正在加载…");
    countLabel.setPadding(dp(2), dp(22), 0, dp(12));
    content.addView(countLabel);
    listContainer = new LinearLayout(activity);
    listContainer.setOrientation(LinearLayout.VERTICAL);
    listContainer.setPadding(dp(14), 0, dp(14), 0);
    // The list rows share one white rounded card; the dividers added in refreshList separate them.
    listContainer.setBackground(roundedBackground(0xffffffff, 16));
    content.addView(listContainer);
    TextView hint = newText(12, 0xff7d8da2, "点击群聊进入对话，群设置可在对话中查看。");
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(20), 0, dp(16));
    content.addView(hint);
    summaryView = newText(13, 0xff7d8da2, "");
    summaryView.setGravity(Gravity.CENTER);
    content.addView(summaryView);

    searchInput.addTextChangedListener(new ChangeWatcher(9, this));
  }

  /**
   * Can be called repeatedly, because it first releases the previous portraits and removes all
   * earlier rows before rendering again.
   */
  public final void refreshList() {
    for (ImageView image : imageViews) {
      imageLoader.loadThumbnail(image, "");
    }
    imageViews.clear();
    listContainer.removeAllViews();
    // The count and summary cover all groups, not just the filtered ones: 5 groups with 2 matches
    // still show 5.
    countLabel.setText("我加入的群聊（" + groups.size() + "）");
    summaryView.setText(groups.size() + " 个群聊");
    // Both the keyword and the title are lowercased with Locale.ROOT, so matching ignores case
    // whatever the device locale. An empty keyword matches every title, because contains("") is
    // true.
    String keyword = ChatUtils.textOf(searchInput).toLowerCase(Locale.ROOT);
    int rendered = 0;
    for (JSONObject group : groups) {
      // A missing title falls back to the default group label, and that label is also what the
      // keyword is matched against.
      String title = group.optString("title", "群聊");
      if (!title.toLowerCase(Locale.ROOT).contains(keyword)) {
        continue;
      }
      // The post-increment puts a divider before every matched row except the first, so 3 matches
      // get 2 dividers.
      if (rendered++ > 0) {
        View divider = new View(activity);
        divider.setBackgroundColor(0xffe6ecef);
        listContainer.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
      }
      LinearLayout row = newRow();
      row.setPadding(0, dp(13), 0, dp(13));
      FrameLayout avatar = new FrameLayout(activity);
      avatar.setBackground(roundedBackground(0xffe8efeb, 9));
      JSONArray members = group.optJSONArray("group_members");
      // 最多取前四位成员拼成 2x2 宫格头像；没有成员时改为显示群图标。
      int count = members == null ? 0 : Math.min(4, members.length());
      // A null member entry is skipped, but its grid cell stays empty because i still advances.
      for (int i = 0; i < count; i++) {
        JSONObject member = members.optJSONObject(i);
        if (member == null) {
          continue;
        }
        View part;
        // A member without an image gets a person placeholder icon. Only real images are loaded
        // and tracked in imageViews, so the next refresh can release them.
        if (ApiClient.optStringOrEmpty("image", member).isEmpty()) {
          part = new IconView2(activity, "personFilled", 0xff91ab9e);
        } else {
          ImageView image = new CircleImageView(activity, false, 5);
          image.setScaleType(ImageView.ScaleType.CENTER_CROP);
          imageLoader.loadPortrait(image, ApiClient.optStringOrEmpty("image", member), member.optString("id"));
          imageViews.add(image);
          part = image;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(23), dp(23));
        // Cells are 23dp on a 25dp pitch with a 2dp inset: i=0 sits at (2,2), 1 at (27,2), 2 at
        // (2,27) and 3 at (27,27), which fills the 52dp avatar.
        params.leftMargin = dp(i % 2 * 25 + 2);
        params.topMargin = dp(i / 2 * 25 + 2);
        avatar.addView(part, params);
      }
      if (count == 0) {
        avatar.addView(new IconView2(activity, "group", 0xff087b69), new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
      }
      row.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));
      LinearLayout text = new LinearLayout(activity);
      text.setOrientation(LinearLayout.VERTICAL);
      text.setPadding(dp(16), 0, dp(6), 0);
      LinearLayout nameRow = newRow();
      TextView name = newText(17, 0xff11263b, title);
      name.setTypeface(null, Typeface.BOLD);
      name.setMaxLines(1);
      name.setEllipsize(TextUtils.TruncateAt.END);
      nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      // The owner badge appears only when ownerId is non-empty and equals the group's owner field.
      if (!ownerId.isEmpty() && ownerId.equals(group.optString("owner"))) {
        TextView owner = newText(11, 0xff087b69, "群主");
        owner.setPadding(dp(5), dp(2), dp(5), dp(2));
        GradientDrawable border = roundedBackground(Color.TRANSPARENT, 5);
        border.setStroke(dp(1), 0xff087b69);
        owner.setBackground(border);
        nameRow.addView(owner);
      }
      text.addView(nameRow);
      TextView memberCount = newText(13, 0xff7d8da2, group.optInt("member_count") + "位成员");
      memberCount.setPadding(0, dp(5), 0, 0);
      row.addView(text, ChatUtils.addWithParams(1, 0, -2, text, memberCount));
      row.addView(newText(24, 0xff7d8da2, "›"));
      row.setContentDescription(title + "，" + group.optInt("member_count") + "位成员");
      // Each row's listener keeps its own group object and hands it to a kind-19
      // ActionClickListener5.
      row.setOnClickListener(new ActionClickListener5(this, group, 19));
      listContainer.addView(row);
    }
    // The empty message depends on the keyword: with no keyword it invites creating a group,
    // otherwise it reports that nothing matched.
    if (rendered == 0) {
      TextView empty = newText(14, 0xff7d8da2, keyword.isEmpty() ? "还没有加入群聊，发起一个群聊吧。" : "没有匹配的群聊");
      empty.setPadding(0, dp(24), 0, dp(24));
      listContainer.addView(empty);
    }
  }

  @Override
  public final void close() {
    // closed is set first, so the image loader is closed and the dialog dismissed at most once,
    // however many times close is called.
    if (!closed) {
      closed = true;
      closeCount++;
      imageLoader.close();
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  public final int dp(int value) {
    // Converts dp to pixels using the display density, rounded. At density 2.75, 16dp gives 44px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * host.target must be a ChatDialogManager, or this cast throws.
   */
  public final boolean isActive() {
    return !closed && !activity.isFinishing() && ((ChatDialogManager) host.target).canShow();
  }

  public final LinearLayout newRow() {
    final LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  public final TextView newText(int size, int color, String text) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    return view;
  }

  public final GradientDrawable roundedBackground(int fill, int radius) {
    GradientDrawable drawable = ChatUtils.solidDrawable(fill);
    // The radius is in dp and is converted here; a value of 14 gives 14dp corners on any screen.
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }
}

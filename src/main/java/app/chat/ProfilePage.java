/*
 * Builds a fixed top bar and a scrolling content column once, then redraws only the content
 * through render whenever the loaded data or the saving flag changes. Data comes from user and
 * bio, filled in the constructor from a fresh cached /chat/me copy, and from accountInfo, which
 * drives the phone label and the bound login providers. reload sends three GET requests tagged
 * with one sequence number. Edits go through showEditDialog and saveField, which PATCHes /chat/me
 * while the saving flag blocks further saves. Dialogs shown through showDialog or showAlert are
 * tracked, so close can dismiss them along with the image loader.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile page, or the security center when {@code securityMode} is set, built from the
 * account data of /chat/me.
 */
public final class ProfilePage implements AutoCloseable {
  public final Activity activity;

  /**
   * Set once by close. isActive then reports false, so showAlert, reload and saveField do nothing.
   */
  public boolean closed;
  public final ApiClient api;
  public final FlagSupplier session;
  public final ProfileActionHandler callbacks;
  public final ImageLoader imageLoader = new ImageLoader();
  public final boolean securityMode;
  public final Consumer onResult;
  public final ArrayList<Dialog> dialogs = new ArrayList<>();
  public final ActionRunnable devicesAction;
  public final ActionRunnable qrAction;
  public ActionRunnable itemAction;
  public final LinearLayout content;
  /**
   * Starts as an empty object, so optStringOrEmpty lookups on it return empty strings before any
   * data arrives.
   */
  public JSONObject user = new JSONObject();
  public String bio = "";
  /**
   * While false, render shows only a loading hint and a retry link.
   */
  public boolean loaded;
  /**
   * True while a PATCH is in flight. saveField refuses to start another save, and render appends a
   * saving hint.
   */
  public boolean saving;
  /**
   * Bumped by every reload call, and the new value goes to all three of that call's
   * callbacks, so one load's responses share one number.
   */
  public int requestSeq;
  /**
   * Read by phoneLabel and hasProvider. Null means not yet loaded, which they show as loading text
   * or as no bound provider.
   */
  public JSONObject accountInfo;

  public JSONObject authInfo;
  public final LinearLayout root;
  public long loadedAt;
  public Dialog dialog;

  /**
   * Builds the view tree and then renders either the cached data or the loading state. It sends no
   * network request itself.
   */
  public ProfilePage(NativeChatActivity activity, ApiClient api, final FlagSupplier session,
      boolean securityMode, ProfileActionHandler callbacks,
      Consumer onResult, ActionRunnable devicesAction, ActionRunnable qrAction) {
    this.activity = activity;
    this.api = api;
    this.session = session;
    this.securityMode = securityMode;
    this.callbacks = callbacks;
    this.onResult = onResult;
    this.devicesAction = devicesAction;
    this.qrAction = qrAction;

    root = createColumn();
    root.setBackgroundColor(0xFFF7FAF7);

    LinearLayout topBar = createRow();
    TextView back = createTextView(34, 0xFF005B4B, "‹");
    back.setGravity(Gravity.CENTER);
    back.setContentDescription("返回");
    back.setOnClickListener(new ClickActionListener(this, 1));
    topBar.addView(back, new LinearLayout.LayoutParams(dp(52), dp(56)));
    TextView title = createTextView(22, 0xFF005B4B,
        securityMode ? "安全中心" : "个人资料");
    title.setTypeface(null, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    topBar.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
    // An empty view as wide as the back button balances the bar, so the weighted title stays
    // centred.
    topBar.addView(new View(activity), new LinearLayout.LayoutParams(dp(52), 1));
    root.addView(topBar);

    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    content = createColumn();
    content.setPadding(dp(16), dp(16), dp(16), dp(28));
    scroll.addView(content);
    // Height 0 with weight 1 gives the scroll view all the height left below the 56dp bar.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // Reuse the cached /chat/me response if it belongs to the current session and is at most a minute old.
    JSONObject cacheMe = null;
    if (!api.shutdown && api.cachedMe != null
        && api.cachedMeKey != null && api.cachedMeKey.equals(ApiClient.currentCookie())
        && SystemClock.elapsedRealtime() - api.cachedAt <= 60000) {
      try {
        // Round-tripping through a string makes an independent copy, so later edits to user cannot
        // alter api.cachedMe. A parse failure leaves cacheMe null and falls back to the loading
        // state.
        cacheMe = new JSONObject(api.cachedMe.toString());
      } catch (Exception ignored) {
      }
    }
    if (cacheMe != null) {
      JSONObject userObj = cacheMe.optJSONObject("user");
      // If the cached response has no user object, loaded stays false and neither render call
      // runs, so content stays empty.
      if (userObj != null) {
        user = userObj;
        bio = ApiClient.optStringOrEmpty("bio", cacheMe);
        loaded = true;
        render();
      }
    } else {
      render();
    }
  }

  /**
   * The session target must be a ProfileView, or the cast throws.
   */
  public final boolean isActive() {
    return !closed && !activity.isFinishing() && ((ProfileView) session.target).canShow();
  }

  /**
   * Converts density-independent units to rounded pixels. For example, 16 at density 2.75 gives
   * round(44.0) = 44, and at density 1.5 it gives 24.
   */
  public final int dp(int dip) {
    return Math.round(dip * activity.getResources().getDisplayMetrics().density);
  }

  public final LinearLayout createRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  public final LinearLayout createColumn() {
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    return col;
  }

  public final TextView createTextView(int size, int color, String text) {
    TextView tv = new TextView(activity);
    tv.setText(text);
    tv.setTextSize(size);
    tv.setTextColor(color);
    return tv;
  }

  /**
   * Clears and rebuilds the whole content column from the current fields, dropping earlier rows
   * and their listeners. It has to run again after any change to user, bio, accountInfo, loaded or
   * saving.
   */
  public final void render() {
    content.removeAllViews();
    if (!loaded) {
      addHint("正在加载账号资料…");
      TextView retry = createTextView(16, 0xFF005B4B, "重新加载");
      retry.setPadding(dp(16), dp(16), 0, dp(16));
      retry.setOnClickListener(new ClickActionListener(this, 2));
      content.addView(retry);
      return;
    }
    if (securityMode) {
      LinearLayout overview = addCard();
      overview.setBackground(createRoundBackground(0xFFE1F5ED, 18));
      LinearLayout overviewRow = createRow();
      overviewRow.setPadding(0, dp(14), 0, dp(14));

      LinearLayout labels = createColumn();
      TextView heading = createTextView(20, 0xFF11232C, "保护你的账户安全");
      heading.setTypeface(null, Typeface.BOLD);
      labels.addView(heading);
      TextView copy = createTextView(12, 0xFF7D879E,
          "多重安全措施，保障你的账户与记录");
      copy.setPadding(0, dp(8), 0, 0);
      overviewRow.addView(labels,
          ChatUtils.addWithParams(1.0F, 0, -2, labels, copy));

      IconView2 iconView = new IconView2(activity, "shield", 0xFF005B4B);
      overviewRow.addView(iconView, new LinearLayout.LayoutParams(dp(42), dp(42)));
      overview.addView(overviewRow);

      LinearLayout account = addCard();

      LinearLayout identity = createRow();
      identity.setPadding(0, dp(12), 0, dp(12));

      ImageView avatarImage = new CircleImageView(activity, false, 14);
      avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageLoader.loadPortrait(avatarImage,
          ApiClient.optStringOrEmpty("image", user),
          ApiClient.optStringOrEmpty("id", user));
      identity.addView(avatarImage, new LinearLayout.LayoutParams(dp(48), dp(48)));

      LinearLayout accountLabels = createColumn();
      accountLabels.setPadding(dp(12), 0, 0, 0);
      TextView accountName = createTextView(17, 0xFF11232C,
          ApiClient.optStringOrEmpty("name", user));
      accountName.setTypeface(null, Typeface.BOLD);
      accountLabels.addView(accountName);

      TextView accountCaption = createTextView(12, 0xFF7D879E,
          "请妥善保管登录密码，定期检查账户安全性");
      accountCaption.setPadding(0, dp(6), 0, 0);
      identity.addView(accountLabels,
          ChatUtils.addWithParams(1.0F, 0, -2, accountLabels, accountCaption));
      account.addView(identity);

      LinearLayout menu = addCard();

      TextView menuTitle = createTextView(12, 0xFF7D879E, "账号与登录");
      menuTitle.setPadding(0, dp(12), 0, dp(4));
      menu.addView(menuTitle);

      // phoneLabel shows loading text while accountInfo is null.
      addMenuItem(menu, "mobile", "手机号", phoneLabel() + " · 点击查看绑定功能", new ProfileActions(this, 6));

      // Mask the e-mail: keep up to two leading characters and the domain.
      String majorMailCheckResult = ApiClient.optStringOrEmpty("email", user);
      String mailBracketPos = majorMailCheckResult;
      int indexOfMail = mailBracketPos.indexOf('@');
      if (indexOfMail < 1) {
        mailBracketPos = mailBracketPos.isEmpty() ? "未提供" : mailBracketPos;
      } else {
        mailBracketPos = mailBracketPos.substring(0, Math.min(2, indexOfMail)) + "***" + mailBracketPos.substring(indexOfMail);
      }

      addMenuItem(menu, "mail", "邮箱", mailBracketPos, new ProfileActions(this, 8));
      // Three states: loading text while accountInfo is null, the change-password text when the
      // providers list contains "credential", and otherwise a no-password notice.
      addMenuItem(menu, "lock", "修改密码",
          accountInfo == null ? "账号状态加载中" : hasProvider("credential")
              ? "验证当前密码，设置新的登录密码"
              : "当前账号尚未设置密码",
          new ProfileActions(this, 9));
      addMenuItem(menu, "user", "注销账户",
          "申请注销与个人信息处理", new ProfileActions(this, 10));

      String[] providers = new String[] { "wechat", "qq", "google" };
      String[] providerLabels = new String[] { "微信", "QQ", "Google" };
      LinearLayout providerCard = null;
      // The section title and card are created only at the first bound provider, so with none of
      // the three bound the section is absent.
      for (int i = 0; i < providers.length; i++) {
        if (hasProvider(providers[i])) {
          if (providerCard == null) {
            addSectionTitle("已绑定登录方式");
            providerCard = addCard();
          }
          addRow(providerCard, providerLabels[i], "", "已绑定", null);
        }
      }

      addSectionTitle("登录管理");
      addRow(addCard(), "我的设备", "", "", devicesAction);
      addHint("申请不会自动注销账号或删除消息，可在反馈记录查看处理结果。");
    } else {
      LinearLayout avatarCard = addCard();
      LinearLayout avatarRow = createRow();
      avatarRow.setPadding(dp(2), dp(14), 0, dp(14));
      LinearLayout avatarLabels = createColumn();
      avatarLabels.addView(createTextView(16, 0xFF11232C, "头像"));
      TextView avatarHint = createTextView(12, 0xFF7D879E, "点击更换头像");
      avatarHint.setPadding(0, dp(9), 0, 0);
      avatarRow.addView(avatarLabels,
          ChatUtils.addWithParams(1.0F, 0, -2, avatarLabels, avatarHint));

      FrameLayout avatarFrame = new FrameLayout(activity);
      CircleImageView avatarView = new CircleImageView(activity, false, 12);
      avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avatarView.setBackground(createRoundBackground(0xFFE3EEE8, 12));
      imageLoader.loadPortrait(avatarView,
          ApiClient.optStringOrEmpty("image", user),
          ApiClient.optStringOrEmpty("id", user));
      avatarFrame.addView(avatarView, new FrameLayout.LayoutParams(dp(76), dp(76)));
      View cameraBadge = new IconView2(activity, "camera", 0xFF005B4B);
      cameraBadge.setPadding(dp(6), dp(6), dp(6), dp(6));
      cameraBadge.setBackground(createRoundBackground(-1, 20));
      FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.BOTTOM | Gravity.RIGHT);
      avatarFrame.addView(cameraBadge, badge);
      avatarRow.addView(avatarFrame, new LinearLayout.LayoutParams(dp(80), dp(80)));
      TextView arrow = createTextView(26, 0xFF7D879E, "›");
      arrow.setGravity(Gravity.END);
      avatarRow.addView(arrow, new LinearLayout.LayoutParams(dp(26), -2));
      avatarRow.setContentDescription("更换头像");
      avatarRow.setOnClickListener(new ClickActionListener(this, 0));
      avatarCard.addView(avatarRow);

      addRow(avatarCard, "昵称", "", ApiClient.optStringOrEmpty("name", user), new ProfileActions(this, 0));
      ViewGroup handleRow = addRow(avatarCard, "期聊号", "", ApiClient.optStringOrEmpty("handle", user), new ProfileActions(this, 1));
      ChatUtils.setLongClickCopy(handleRow, new HandleSupplier(this, 0));
      addRow(avatarCard, "个人简介", "", bio.isEmpty() ? "未填写" : bio, new ProfileActions(this, 2));

      LinearLayout privateCard = addCard();
      String gen = ApiClient.optStringOrEmpty("gender", user);
      // Only the exact values "male" and "female" map to labels. Anything else, including an empty
      // string, reads as not set.
      addRow(privateCard, "性别", "",
          gen.equals("male") ? "男" : gen.equals("female") ? "女" : "未设置", new ProfileActions(this, 3));
      String reg = ApiClient.optStringOrEmpty("region", user);
      addRow(privateCard, "地区", "",
          reg.isEmpty() ? "未设置" : reg, new ProfileActions(this, 4));
      addHint("性别和地区仅自己可见，可随时修改或清空。");

      ViewGroup momentsRow = addRow(addCard(), "我的朋友圈", "只看自己发布的动态", "", new ProfileActions(this, 5));
      IconView2 momentsIcon = new IconView2(activity, "momentsAlbum", 0xFF005B4B);
      LinearLayout.LayoutParams momentsIconParams = new LinearLayout.LayoutParams(dp(25), dp(25));
      momentsIconParams.rightMargin = dp(18);
      // Index 0 puts the icon before the label column that addRow added first.
      momentsRow.addView(momentsIcon, 0, momentsIconParams);

      ViewGroup qrRow = addRow(addCard(), "我的二维码", "", "", qrAction);
      IconView2 qrIcon = new IconView2(activity, "qr", 0xFF005B4B);
      LinearLayout.LayoutParams qrIconParams = new LinearLayout.LayoutParams(dp(25), dp(25));
      qrIconParams.rightMargin = dp(18);
      qrRow.addView(qrIcon, 0, qrIconParams);

      addSectionTitle("账号信息");
      LinearLayout accountCard = addCard();
      addRow(accountCard, "手机号", "仅自己可见", phoneLabel(), new ProfileActions(this, 6));
      addRow(accountCard, "登录账号", "", ApiClient.optStringOrEmpty("email", user), null);
      addRow(accountCard, "用户 ID", "", "点击复制", new ProfileActions(this, 7));
      addHint("账号安全可在「设置」中管理，手机号仅自己可见。");
    }
    // Both modes reach this step, but the early return above means the saving hint never shows in
    // the loading state.
    if (saving) {
      addHint("正在保存，请稍候…");
    }
  }

  /**
   * Appends a white rounded card to content with a 14dp bottom gap and returns it so callers can
   * add rows into it. Cards appear in call order.
   */
  public final LinearLayout addCard() {
    LinearLayout card = createColumn();
    card.setPadding(dp(16), 0, dp(16), 0);
    card.setBackground(createRoundBackground(-1, 14));
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
    clp.bottomMargin = dp(14);
    content.addView(card, clp);
    return card;
  }

  /**
   * Adds a row to card, preceded by a 1dp divider unless the card is still empty, and returns the
   * row so callers can insert icons. The sub line appears only when non-empty. The chevron and
   * click handler appear only when action is non-null, so a null action gives a plain text row.
   */
  public final LinearLayout addRow(LinearLayout card, String title, String sub, String value, Runnable action) {
    if (card.getChildCount() > 0) {
      View sep = new View(activity);
      sep.setBackgroundColor(0xFFE6EBEE);
      card.addView(sep, new LinearLayout.LayoutParams(-1, dp(1)));
    }
    LinearLayout row = createRow();
    row.setPadding(dp(2), dp(15), 0, dp(15));
    row.setMinimumHeight(dp(58));
    LinearLayout labels = createColumn();
    labels.addView(createTextView(16, 0xFF11232C, title));
    if (!sub.isEmpty()) {
      TextView subView = createTextView(12, 0xFF7D879E, sub);
      subView.setPadding(0, dp(5), 0, 0);
      labels.addView(subView);
    }
    // Width 0 with weight 1 lets the label column take whatever space the value and chevron leave.
    ChatUtils.addSized(0, -2, 1.0F, row, labels);
    TextView valueView = createTextView(14, 0xFF7D879E, value);
    valueView.setMaxLines(2);
    valueView.setEllipsize(TextUtils.TruncateAt.END);
    valueView.setGravity(Gravity.END);
    // Capping the value at 185dp and two ellipsized lines keeps long values from squeezing the
    // label column.
    valueView.setMaxWidth(dp(185));
    row.addView(valueView);
    if (action != null) {
      TextView arrow = createTextView(26, 0xFF7D879E, "›");
      arrow.setGravity(Gravity.END);
      row.addView(arrow, new LinearLayout.LayoutParams(dp(26), -2));
      row.setOnClickListener(new ActionClickListener5(this, action, 0));
    }
    card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    return row;
  }

  public final GradientDrawable createRoundBackground(int color, int radius) {
    GradientDrawable background = ChatUtils.solidDrawable(color);
    background.setCornerRadius(dp(radius));
    return background;
  }

  public final void addHint(String text) {
    TextView hint = createTextView(12, 0xFF7D879E, text);
    hint.setPadding(dp(10), 0, dp(10), dp(18));
    hint.setLineSpacing(dp(3), 1);
    content.addView(hint);
  }

  public final void addSectionTitle(String text) {
    TextView title = createTextView(15, 0xFF7D879E, text);
    title.setPadding(dp(6), dp(10), 0, dp(12));
    content.addView(title);
  }

  /**
   * Prefills from the bio field for key "bio" and from user for any other key. hint serves as both
   * the field hint and the dialog title, and maxLn becomes the character limit of the length
   * filter.
   */
  public final void showEditDialog(int maxLn, String hint, String key) {
    LinearLayout box = createColumn();
    EditText edit = addEditText(box, hint,
        key.equals("bio") ? bio : ApiClient.optStringOrEmpty(key, user),
        maxLn, false);
    AlertDialog dialog = showDialog(box, hint, "保存");
    // Setting the positive listener after show replaces the builder's null handler, so a tap no
    // longer dismisses the dialog automatically and DialogClickListener2 controls closing.
    // getButton returns the button only once the dialog is shown.
    dialog.getButton(-1).setOnClickListener(new DialogClickListener2(this, edit, key, dialog, 1));
  }

  public final EditText addEditText(LinearLayout parent, final String hint, String value, int maxLen, boolean isPassword) {
    EditText edit = new EditText(activity);
    edit.setTextSize(16);
    edit.setText(value);
    edit.setHint(hint);
    // Only the bio dialog, recognised by its hint text, allows multiple lines.
    edit.setSingleLine(!hint.equals("个人简介"));
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
    if (isPassword) {
      edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
    return edit;
  }

  /**
   * Adds the dialog to dialogs before showing it, so close can dismiss it. Both buttons start with
   * null handlers, which just dismiss.
   */
  public final AlertDialog showDialog(LinearLayout content, String title, String positiveText) {
    content.setPadding(dp(20), dp(8), dp(20), dp(8));
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(content)
        .setNegativeButton("取消", null)
        .setPositiveButton(positiveText, null);
    AlertDialog dialog = builder.create();
    dialogs.add(dialog);
    dialog.show();
    return dialog;
  }

  /**
   * Shows nothing once the page is closed, the activity is finishing, or the session view refuses
   * to show.
   */
  public final void showAlert(String title, String message) {
    if (!isActive()) {
      return;
    }
    Dialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("知道了", null)
        .create();
    dialogs.add(dialog);
    dialog.show();
  }

  public final void showError(Exception error) {
    // A null message becomes the generic retry text.
    showAlert("操作未完成", error.getMessage() == null ? "请稍后重试" : error.getMessage());
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Iterates over a copy, so changes to dialogs during dismissal do not disturb the loop.
    for (Dialog dialog : new ArrayList<>(dialogs)) {
      dialog.dismiss();
    }
    dialogs.clear();
    // dialog is never put in dialogs here, so it is dismissed on its own.
    if (dialog != null) {
      dialog.dismiss();
    }
    imageLoader.close();
  }

  /**
   * When inactive it returns before incrementing, so requestSeq advances only for requests that
   * are actually sent.
   */
  public final void reload() {
    if (!isActive()) {
      return;
    }
    int seq = ++requestSeq;
    api.get("/chat/me", new ProfileCallback(this, seq, 0));
    api.get("/chat-access/identities", new ProfileCallback(this, seq, 1));
    api.get("/chat-access/config", new ProfileCallback(this, seq, 2));
  }

  /**
   * Returns loading text while accountInfo is null, "未绑定" when phone is empty, and otherwise the
   * number unmasked.
   */
  public final String phoneLabel() {
    if (accountInfo == null) {
      return "加载未完成";
    }
    String phone = ApiClient.optStringOrEmpty("phone", accountInfo);
    return phone.isEmpty() ? "未绑定" : phone;
  }

  /**
   * Linear scan of accountInfo's providers array with exact, case-sensitive matching. Returns
   * false when accountInfo or the array is missing.
   */
  public final boolean hasProvider(String provider) {
    JSONArray providers = accountInfo == null ? null : accountInfo.optJSONArray("providers");
    if (providers != null) {
      for (int i = 0; i < providers.length(); i++) {
        if (provider.equals(providers.optString(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Passes value as addRow's sub line with an empty value, so the text sits under the title. The
   * icon goes at index 0 and is red only for the account-deletion item.
   */
  public final void addMenuItem(LinearLayout card, String name, String title, String value, Runnable action) {
    ViewGroup row = addRow(card, title, value, "", action);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(22), dp(22));
    lp.rightMargin = dp(16);
    int color = title.equals("注销账户") ? 0xFFD74C62 : 0xFF005B4B;
    row.addView(new IconView2(activity, name, color), 0, lp);
  }

  /**
   * Does nothing when inactive or while a save is running. Otherwise it locks the dialog (not
   * cancelable, buttons -1 positive and -2 negative disabled), renders the saving hint and PATCHes
   * /chat/me. saving is not cleared here.
   */
  public final void saveField(final AlertDialog dialog, final String key, final String value) {
    if (isActive() && !saving) {
      saving = true;
      if (dialog != null) {
        dialog.setCancelable(false);
        dialog.getButton(-1).setEnabled(false);
        dialog.getButton(-2).setEnabled(false);
      }
      render();
      // name and bio are always sent, taking the edited value when key matches. Example: key
      // "region" with value "Beijing" sends the current name and bio plus region. Any key outside
      // the six handled ones sends only the unchanged name and bio.
      JSONObject pendingPayload = ApiClient.jsonOf("name", key.equals("name") ? value : ApiClient.optStringOrEmpty("name", user), "bio",
          key.equals("bio") ? value : bio);
      if (key.equals("handle") || key.equals("image") || key.equals("gender") || key.equals("region")) {
        // put is declared to throw JSONException. A failure is ignored and leaves the key out of
        // the payload.
        try { pendingPayload.put(key, value); } catch (JSONException ignored) { }
      }
      ResultDispatcher preparedSavePreviewAlert = new ResultDispatcher(this, dialog, 1);
      api.post("PATCH", "/chat/me", pendingPayload, preparedSavePreviewAlert);
    }
  }
}

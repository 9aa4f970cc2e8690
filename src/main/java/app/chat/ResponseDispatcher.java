/*
 * Routes every JSON response for several chat screens through one callback, with kind choosing
 * which screen target is and how data is applied. Most kinds follow one pattern: skip if the
 * screen is gone, drop the reply if requestId no longer matches the screen's current counter, show
 * a tap-to-retry state and report on error, else store the data and render. Kind 3 drives a
 * conversation poll that raises an in-app popup, a chime or a system notification, and schedules
 * itself again every 4 s. Kind 4 applies the signed-in user. That includes resetting per-account
 * state, starting event streams and consuming launch intent extras.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind mapping: 0 BlockListPage, 1 GroupInfoPage, 2 GroupListPanel, 3 TipPresenter, 4
 * NativeChatActivity, 5 FriendRequestsPanel, 6 CheckinView, 7 ContactLabelsPage, any other value
 * ContactProfileView. A target of another type fails with ClassCastException when the reply
 * arrives.
 */
public final class ResponseDispatcher implements JsonCallback {
    public final int kind;
    public final Object target;
    /**
     * Snapshot of the target's request counter taken when the request was sent; a mismatch in
     * onResult means a newer request superseded this one.
     */
    public final int requestId;

    public ResponseDispatcher(Object target, int requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
        switch (kind) {
            case 0: {
                BlockListPage target = (BlockListPage) this.target;
                final int seq = this.requestId;
                final TextView statusView = target.statusView;
                // A page that is no longer interactive drops the reply, errors included, with no
                // retry state.
                if (target.isInteractive()) {
                    if (seq != target.requestId) {
                        return;
                    }
                    if (error != null) {
                        statusView.setText("加载失败，点击重试");
                        // On error target.friends keeps its previous list, so the old rows stay
                        // while the status offers a retry.
                        statusView.setOnClickListener(new ButtonClickHandler(target, 1));
                        target.onResult.accept(error);
                        return;
                    }
                    // A successful load removes any retry handler left by an earlier failure.
                    statusView.setOnClickListener(null);
                    JSONArray users = data.optJSONArray("users");
                    // A fresh list each time; a missing "users" array renders as an empty list and
                    // null entries are skipped.
                    target.friends = new ArrayList<>();
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            if (users.optJSONObject(i) != null) {
                                target.friends.add(users.optJSONObject(i));
                            }
                        }
                    }
                    target.render();
                    return;
                }
                return;
            }
            case 1: {
                GroupInfoPage controller = (GroupInfoPage)target;
                final int seq = requestId;
                final ViewGroup content = controller.content;
                if (controller.isAlive()) {
                    if (seq != controller.generation) {
                        return;
                    }
                    if (error != null) {
                        content.removeAllViews();
                        final TextView retryView = controller.textView(16, -16294836, "群资料暂时无法读取，点击重试");
                        retryView.setPadding(controller.dp(16), controller.dp(24), controller.dp(16), controller.dp(24));
                        retryView.setOnClickListener(new ActionClickListener6(controller, 2));
                        content.addView(retryView);
                        controller.onReport.accept(error);
                        return;
                    }
                    final JSONObject group = data.optJSONObject("group");
                    // A reply without "group" returns without touching loaded or the content
                    // views, so the page keeps what it showed.
                    if (group == null) {
                        return;
                    }
                    controller.group = group;
                    // Defaults to an empty object so render can read self preferences without null
                    // checks.
                    controller.selfMember = data.optJSONObject("preferences");
                    if (controller.selfMember == null) {
                        controller.selfMember = new JSONObject();
                    }
                    controller.loaded = true;
                    controller.render();
                    return;
                }
                return;
            }
            case 2: {
                GroupListPanel panel = (GroupListPanel)target;
                final int seq = requestId;
                final TextView countLabel = panel.countLabel;
                if (panel.isActive()) {
                    // Here closeCount serves as the panel's request counter.
                    if (seq != panel.closeCount) {
                        return;
                    }
                    if (error != null) {
                        countLabel.setText("加载失败，点击重试");
                        countLabel.setOnClickListener(new SheetClickListener(panel, 3));
                        panel.onError.accept(error);
                        return;
                    }
                    countLabel.setOnClickListener(null);
                    JSONArray conversations = data.optJSONArray("conversations");
                    final ArrayList<JSONObject> arrayList = panel.groups;
                    // Refilled in place so views holding panel.groups see the new rows. Example:
                    // kinds group, direct, group give two entries.
                    arrayList.clear();
                    if (conversations != null) {
                        int j = 0;
                        while (true) {
                            final int length = conversations.length();
                            if (j >= length) {
                                break;
                            }
                            final JSONObject conversation = conversations.optJSONObject(j);
                            if (conversation != null && conversation.optString("kind").equals("group")) {
                                arrayList.add(conversation);
                            }
                            ++j;
                        }
                    }
                    panel.refreshList();
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                TipPresenter presenter = (TipPresenter)target;
                final int seq = requestId;
                final Handler handler = presenter.mainHandler;
                final ChatCallback callback = presenter.callback;
                final HashMap<String, JSONObject> tagMap = presenter.tagMap;
                if (presenter.released) {
                    return;
                }
                if (seq != presenter.generation) {
                    return;
                }
                // An unauthorized reply resets the presenter and also ends polling, since no next
                // poll is scheduled.
                if (error instanceof HttpStatusException && ((HttpStatusException)error).statusCode == 401) {
                    presenter.reset();
                    return;
                }
                if (error == null) {
                    final JSONArray conversations = data.optJSONArray("conversations");
                    if (conversations != null) {
                        // Rebuilt on every successful poll and swapped into tagMap afterwards.
                        // tagMap therefore always holds the previous poll's conversations by id;
                        // for duplicate ids the last entry wins.
                        final HashMap<String, JSONObject> latest = new HashMap<>();
                        int n = 0;
                        JSONObject tipObject = null;
                        while (true) {
                            final int length = conversations.length();
                            if (n >= length) {
                                break;
                            }
                            final JSONObject conversation = conversations.optJSONObject(n);
                            if (conversation != null) {
                                final String id = conversation.optString("id");
                                latest.put(id, conversation);
                                if (presenter.active) {
                                    final JSONObject previous = tagMap.get(id);
                                    // a known conversation whose unread count (mentions when muted) went up
                                    boolean increased = false;
                                    if (previous != null && !conversation.optString("kind").equals("assistant")) {
                                        String s;
                                        if (conversation.optInt("muted") != 0) {
                                            s = "mentions";
                                        }
                                        else {
                                            s = "unread";
                                        }
                                        // Example: an unmuted chat going from unread 2 to 3
                                        // counts; a muted chat compares mentions, so unread growth
                                        // without a mention does not.
                                        if (conversation.optInt(s) > previous.optInt(s)) {
                                            increased = true;
                                        }
                                    }
                                    // otherwise only a newly seen conversation with unread items since the last reset
                                    if (increased || (!tagMap.containsKey(id) && !conversation.optString("kind").equals("assistant") && conversation.optLong("updated_at") >= presenter.lastHideTime && conversation.optInt((conversation.optInt("muted") != 0) ? "mentions" : "unread") > 0)) {
                                        // No alert for the conversation the user is viewing in a
                                        // resumed chat screen.
                                        if (!callback.activity.resumed || !id.equals(callback.activity.currentConversationId())) {
                                            // The newest updated_at wins; on a tie the earlier
                                            // entry is kept.
                                            if (tipObject == null || conversation.optLong("updated_at") > tipObject.optLong("updated_at")) {
                                                tipObject = conversation;
                                            }
                                        }
                                    }
                                }
                            }
                            ++n;
                        }
                        // Runs even when no tip was chosen, so the baseline always advances to
                        // this poll.
                        tagMap.clear();
                        tagMap.putAll(latest);
                        presenter.active = true;
                        if (tipObject != null) {
                            final String fallbackText = "收到一条新消息";
                            final Activity activity = presenter.activity;
                            // Defaults: popup and sound on, preview off. Sound is also off while
                            // CallActivity.callActive is set.
                            final SharedPreferences sharedPreferences = activity.getSharedPreferences("message-alerts", 0);
                            final boolean showPopup = sharedPreferences.getBoolean("popup", true);
                            final boolean playSound = sharedPreferences.getBoolean("sound", true) && !CallActivity.callActive;
                            final String title = tipObject.optString("title", "新消息");
                            String previewText;
                            // Message text appears only when the user enabled "preview"; otherwise
                            // a generic prompt replaces it.
                            if (sharedPreferences.getBoolean("preview", false)) {
                                previewText = tipObject.optString("preview", "收到一条新消息");
                            }
                            else {
                                previewText = "你收到一条新消息，点击查看";
                            }
                            // fall back to the default text when the preview is blank
                            String bodyText = fallbackText;
                            final int textLength = previewText.length();
                            int offset = 0;
                            // Walks by code point so surrogate pairs are stepped over whole.
                            // Example: "  \n" has no non-whitespace code point, so bodyText stays
                            // fallbackText.
                            while (offset < textLength) {
                                final int codePoint = previewText.codePointAt(offset);
                                if (!Character.isWhitespace(codePoint)) {
                                    bodyText = previewText;
                                    break;
                                }
                                offset += Character.charCount(codePoint);
                            }
                            // A resumed chat screen gets an in-app popup and chime; otherwise only
                            // a system notification is considered, and only when showPopup is on.
                            if (callback.activity.resumed) {
                                if (showPopup) {
                                    presenter.releaseOverlay();
                                    final LinearLayout linearLayout = new LinearLayout(activity);
                                    linearLayout.setGravity(16);
                                    linearLayout.setPadding(presenter.toPx(14), presenter.toPx(12), presenter.toPx(12), presenter.toPx(12));
                                    final GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setColor(-525064);
                                    gradientDrawable.setCornerRadius(presenter.toPx(18));
                                    gradientDrawable.setStroke(presenter.toPx(1), -2627108);
                                    linearLayout.setBackground(gradientDrawable);
                                    linearLayout.setElevation(presenter.toPx(12));
                                    final ImageView imageView = new ImageView(activity);
                                    imageView.setImageResource(R.drawable.app_icon);
                                    linearLayout.addView(imageView, new LinearLayout.LayoutParams(presenter.toPx(40), presenter.toPx(40)));
                                    final LinearLayout linearLayout2 = new LinearLayout(activity);
                                    linearLayout2.setOrientation(LinearLayout.VERTICAL);
                                    linearLayout2.setPadding(presenter.toPx(12), 0, presenter.toPx(8), 0);
                                    ChatUtils.addSized(0, -2, 1.0f, linearLayout, linearLayout2);
                                    final TextView textView = presenter.createTextView(15, -15382729, title);
                                    textView.setMaxLines(1);
                                    textView.setEllipsize(TextUtils.TruncateAt.END);
                                    textView.setTypeface(null, 1);
                                    linearLayout2.addView(textView);
                                    final TextView textView2 = presenter.createTextView(13, -8943746, bodyText);
                                    textView2.setMaxLines(2);
                                    textView2.setEllipsize(TextUtils.TruncateAt.END);
                                    linearLayout2.addView(textView2);
                                    final TextView textView3 = presenter.createTextView(24, -9336965, "×");
                                    textView3.setGravity(17);
                                    textView3.setContentDescription("关闭消息提醒");
                                    linearLayout.addView(textView3, new LinearLayout.LayoutParams(presenter.toPx(36), presenter.toPx(40)));
                                    // Width is min(screen width − 24 dp, 480 dp); at density 3 on
                                    // a 1080 px screen that is min(1008, 1440) = 1008 px. Height
                                    // -2 is WRAP_CONTENT, and false keeps the popup from taking
                                    // focus.
                                    presenter.popup = new PopupWindow(linearLayout, Math.min(activity.getResources().getDisplayMetrics().widthPixels - presenter.toPx(24), presenter.toPx(480)), -2, false);
                                    presenter.popup.setBackgroundDrawable(new ColorDrawable(0));
                                    presenter.popup.setElevation(presenter.toPx(12));
                                    presenter.popup.setOutsideTouchable(false);
                                    textView3.setOnClickListener(new ActionClickListener3(11, presenter));
                                    linearLayout.setOnClickListener(new ActionClickListener5(presenter, tipObject, 26));
                                    final View decorView = activity.getWindow().getDecorView();
                                    final int px = presenter.toPx(12);
                                    int topOffset = px;
                                    // On API 30+ the popup is pushed below the system bars' top
                                    // inset when insets are available; earlier versions use a
                                    // fixed 12 dp.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        topOffset = px;
                                        if (decorView.getRootWindowInsets() != null) {
                                            topOffset = px + decorView.getRootWindowInsets().getInsets(WindowInsets.Type.systemBars()).top;
                                        }
                                    }
                                    // Gravity 49 is TOP | CENTER_HORIZONTAL, so topOffset is
                                    // measured from the top edge.
                                    presenter.popup.showAtLocation(decorView, 49, 0, topOffset);
                                    // dismissTask is posted for 6.5 s after the popup is shown.
                                    handler.postDelayed(presenter.dismissTask, 6500L);
                                }
                                if (playSound) {
                                    final long elapsedRealtime = SystemClock.elapsedRealtime();
                                    // at most one chime every 2.5 seconds, and only in normal ringer mode
                                    if (elapsedRealtime - presenter.lastShowTime >= 2500L && activity.getSystemService(AudioManager.class).getRingerMode() == 2) {
                                        // Stamped before playback is attempted, so a failed
                                        // attempt still counts toward the 2.5 s limit.
                                        presenter.lastShowTime = elapsedRealtime;
                                        try {
                                            // Any earlier player is released before a new one is
                                            // made, so at most one MediaPlayer is held.
                                            if (presenter.player != null) {
                                                presenter.player.release();
                                            }
                                            presenter.player = new MediaPlayer();
                                            // Usage 5 is USAGE_NOTIFICATION and content type 4 is
                                            // CONTENT_TYPE_SONIFICATION.
                                            presenter.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(5).setContentType(4).build());
                                            presenter.player.setDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/2131492865"));
                                            presenter.player.setOnCompletionListener(new CompletionListener(1, presenter));
                                            presenter.player.prepare();
                                            presenter.player.start();
                                        }
                                        catch (Exception ex) {
                                            // On any setup or playback exception the player is
                                            // released and nulled, so the next chime starts from a
                                            // fresh instance.
                                            if (presenter.player != null) {
                                                presenter.player.release();
                                                presenter.player = null;
                                            }
                                        }
                                    }
                                }
                            }
                            else if (showPopup) {
                                final boolean initialized = UserSession.initialized;
                                // a bound push channel delivers its own notification
                                if (activity.getSharedPreferences("qing-push", 0).getString("owner", "").isEmpty() || !activity.getSharedPreferences("qing-push", 0).getBoolean("bound", false)) {
                                    final NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                                    String channelId;
                                    // A channel's sound cannot be changed once created, so chime
                                    // and silent modes use separate channel ids.
                                    if (playSound) {
                                        channelId = "messages-pc-chime-v1";
                                    }
                                    else {
                                        channelId = "messages-silent-v1";
                                    }
                                    String channelName;
                                    if (playSound) {
                                        channelName = "消息提醒";
                                    }
                                    else {
                                        channelName = "消息提醒（静音）";
                                    }
                                    // Importance 4 is IMPORTANCE_HIGH and lockscreen visibility 0
                                    // is VISIBILITY_PRIVATE.
                                    final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, 4);
                                    Uri sound;
                                    if (playSound) {
                                        sound = Uri.parse("android.resource://" + activity.getPackageName() + "/2131492865");
                                    }
                                    else {
                                        sound = null;
                                    }
                                    notificationChannel.setSound(sound, new AudioAttributes.Builder().setUsage(5).build());
                                    notificationChannel.setLockscreenVisibility(0);
                                    notificationManager.createNotificationChannel(notificationChannel);
                                    // The conversation id's hash is both the request code and the
                                    // notification id, so each conversation keeps one notification
                                    // that later alerts replace. Intent flags 603979776 are
                                    // CLEAR_TOP | SINGLE_TOP, and 201326592 is FLAG_IMMUTABLE |
                                    // FLAG_UPDATE_CURRENT.
                                    final PendingIntent contentIntent = PendingIntent.getActivity(activity, tipObject.optString("id").hashCode(), new Intent(activity, NativeChatActivity.class).addFlags(603979776).putExtra("callChatId", tipObject.optString("id")).putExtra("callChatOwner", presenter.currentTag), 201326592);
                                    try {
                                        // The id is recorded before notify, and a
                                        // SecurityException from notify is ignored, so the id
                                        // stays recorded even when nothing was posted.
                                        presenter.notificationIds.add(tipObject.optString("id").hashCode());
                                        notificationManager.notify(tipObject.optString("id").hashCode(), new Notification.Builder(activity, channelId).setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(bodyText).setAutoCancel(true).setOnlyAlertOnce(false).setVisibility(0).setContentIntent(contentIntent).build());
                                    }
                                    catch (SecurityException ex2) {}
                                }
                            }
                        }
                    }
                }
                // Reached after success, after non-401 errors and when "conversations" is missing,
                // so polling continues every 4 s; error passes leave tagMap unchanged.
                handler.postDelayed(new ConversationLoadTask(presenter, 1), 4000L);
                return;
            }
            case 4: {
                NativeChatActivity activity = (NativeChatActivity)target;
                final int seq = requestId;
                final PresenceRunnable presenceTask = activity.presenceRunnable;
                final PresenceRunnable presenceSyncTask = activity.hidePresenceRunnable;
                final ChatActionRunnable reconnectTask = activity.pollRunnable;
                final Handler uiHandler = activity.uiHandler;
                // Only a resumed activity applies the reply, and only for the latest
                // requestGeneration.
                if (activity.resumed) {
                    if (seq != activity.requestGeneration) {
                        return;
                    }
                    // Done before error handling so both the error and success paths reveal the
                    // root layout.
                    activity.meRequested = false;
                    activity.rootLayout.setVisibility(0);
                    activity.rootHidden = false;
                    if (error != null) {
                        // An unauthorized reply goes to the login page and schedules no reconnect.
                        if (error instanceof HttpStatusException && ((HttpStatusException)error).statusCode == 401) {
                            activity.showLoginPage(true);
                            return;
                        }
                        // Before any user is known, a full-screen network error view is built once
                        // and reused; with a user, only the error banner is shown.
                        if (activity.currentUser == null) {
                            if (activity.networkErrorView == null) {
                                activity.rootLayout.removeAllViews();
                                final ChatActionRunnable primaryAction = new ChatActionRunnable(activity, 6);
                                final ChatActionRunnable secondaryAction = new ChatActionRunnable(activity, 7);
                                activity.networkErrorView = new NetworkErrorView(activity, primaryAction, secondaryAction);
                                activity.rootLayout.addView(activity.networkErrorView, new LinearLayout.LayoutParams(-1, -1));
                            }
                            activity.networkErrorView.setConnecting(false);
                        }
                        else {
                            activity.showError("连接暂时不可用，轻触重新连接");
                            if (activity.errorView != null) {
                                activity.errorView.setBackgroundColor(-3873);
                                activity.errorView.setTextColor(-9020603);
                                activity.errorView.setOnClickListener(new ChatActionClickListener2(activity, 5));
                            }
                        }
                        // retry after 5s, 10s, 20s, then every 30s
                        uiHandler.postDelayed(reconnectTask, Math.min(30000L, 5000L << Math.min(activity.retryCount++, 3)));
                        return;
                    }
                    // Success cancels a pending reconnect and resets the backoff. networkErrorView
                    // is dropped so the next failure builds a fresh one.
                    uiHandler.removeCallbacks(reconnectTask);
                    activity.retryCount = 0;
                    activity.networkErrorView = null;
                    if (activity.errorView != null) {
                        activity.errorView.setOnClickListener(new ChatActionClickListener2(activity, 6));
                        activity.showError("");
                    }
                    JSONObject user = data.optJSONObject("user");
                    if (user != null) {
                        // True on the first user as well as on a switch to a different id.
                        final boolean accountChanged = activity.currentUser == null || !user.optString("id").equals(activity.currentUserId());
                        if (accountChanged) {
                            // A changed account closes and replaces the API client, image loader
                            // and cache. It also clears every per-account collection and bumps
                            // contactsGeneration and sessionGeneration, so work tagged with the
                            // old values can be told apart.
                            activity.api.close();
                            activity.api = new ApiClient();
                            activity.mediaLoader.close();
                            activity.mediaLoader = new ImageLoader();
                            activity.cache.close();
                            activity.cache = new MapCache();
                            activity.friendRequestCount = 0;
                            ++activity.contactsGeneration;
                            activity.conversations.clear();
                            activity.messages.clear();
                            activity.pendingMessages.clear();
                            activity.drafts.clear();
                            final SavedAccountStore savedAccounts = activity.messageCache;
                            // The clear runs while holding the store's monitor.
                            synchronized (savedAccounts) {
                                ((LinkedHashMap)savedAccounts.host).clear();
                            }
                            activity.fetchingIds.clear();
                            activity.recallMarks.clear();
                            activity.transcribeStates.clear();
                            activity.transcribing.clear();
                            activity.knownIds.clear();
                            activity.manualUnreadKeys.clear();
                            activity.currentConversation = null;
                            ++activity.sessionGeneration;
                        }
                        // Role filter 3 is kept only for service agents; other users fall back to
                        // 0.
                        if (!ChatUtils.isServiceAgent(user) && activity.roleFilter == 3) {
                            activity.roleFilter = 0;
                        }
                        activity.currentUser = user;
                        // The cookie is read on this thread and handed to the background task with
                        // the user object.
                        final String cookie = ApiClient.currentCookie();
                        activity.ioExecutor.execute(new ChatPayloadTask(activity, cookie, user));
                        // Created once per activity and reused across later user replies.
                        if (activity.tipPresenter == null) {
                            final ChatCallback callback = new ChatCallback(activity);
                            activity.tipPresenter = new TipPresenter(activity, callback);
                        }
                        final TipPresenter presenter = activity.tipPresenter;
                        final String currentUserId = activity.currentUserId();
                        final Context context = presenter.activity;
                        // A new tag resets the presenter and starts a new baseline time. A
                        // non-empty tag also sends the first poll with the presenter's current
                        // generation, which starts the kind 3 loop.
                        if (!presenter.currentTag.equals(currentUserId)) {
                            presenter.reset();
                            presenter.currentTag = currentUserId;
                            presenter.lastHideTime = System.currentTimeMillis();
                            if (!currentUserId.isEmpty()) {
                                if (!presenter.released && !presenter.currentTag.isEmpty()) {
                                    final int generation = presenter.generation;
                                    presenter.helper.get("/chat/conversations", new ResponseDispatcher(presenter, generation, 3));
                                }
                                final SharedPreferences sharedPreferences2 = context.getSharedPreferences("message-alerts", 0);
                                // Asked at most once: API 33+, not asked before, and
                                // POST_NOTIFICATIONS not granted (0 is PERMISSION_GRANTED). The
                                // flag is saved before the dialog shows, so dismissing it does not
                                // re-ask.
                                if (Build.VERSION.SDK_INT >= 33 && !sharedPreferences2.getBoolean("permissionAsked", false) && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                                    sharedPreferences2.edit().putBoolean("permissionAsked", true).apply();
                                    new AlertDialog.Builder(context).setTitle("开启消息提醒").setMessage("允许通知后，离开聊天页面也能收到新消息提醒。默认不显示消息正文。").setNegativeButton("暂不开启", null).setPositiveButton("开启通知", new DialogClickListener(9, presenter)).show();
                                }
                            }
                        }
                        UserSession.bindOwner(activity, activity.currentUserId());
                        // Only on an account change: reset scroll position, return to the chat
                        // list and start a prefetch for the new user id.
                        if (accountChanged) {
                            activity.lastPosition = 0;
                            activity.showChatListPage();
                            final String userId = activity.currentUserId();
                            activity.prefetchExecutor.execute(new ConversationRunnable(0, activity, userId));
                        }
                        if (activity.tabMode == 1 && activity.contactPicker != null) {
                            activity.loadContacts();
                        }
                        if (activity.groupAnnouncement != null) {
                            activity.groupAnnouncement.loadGroup();
                        }
                        activity.loadMessages(false);
                        // Each successful reply replaces both event streams, closing the old ones
                        // first so two streams never run for one activity.
                        if (activity.eventStream != null) {
                            activity.eventStream.close();
                        }
                        activity.pendingRestore = false;
                        final ChatCallback eventCallback = new ChatCallback(activity);
                        activity.eventStream = new EventStreamClient("/api/chat/events", eventCallback);
                        if (activity.fallbackStream != null) {
                            activity.fallbackStream.close();
                        }
                        final String callUserId = activity.currentUserId();
                        final int sequence = activity.requestGeneration;
                        // The runner carries this reply's requestGeneration and user id.
                        final PendingActionRunner pendingActionRunner = new PendingActionRunner();
                        pendingActionRunner.activity = activity;
                        pendingActionRunner.sequence = sequence;
                        pendingActionRunner.expectedUserId = callUserId;
                        activity.fallbackStream = new EventStreamClient("/api/chat/calls/events", pendingActionRunner);
                        final Intent intent = activity.getIntent();
                        final String callChatId = intent.getStringExtra("callChatId");
                        final String callChatOwner = intent.getStringExtra("callChatOwner");
                        // Extras are removed once read, so a later user reply does not reopen the
                        // same chat.
                        intent.removeExtra("callChatId");
                        intent.removeExtra("callChatOwner");
                        // Opens the chat only when the launch owner matches the signed-in user and
                        // it is not already the current conversation.
                        if (callChatId != null && activity.currentUserId().equals(callChatOwner) && !callChatId.equals(activity.currentConversationId())) {
                            final int generation = activity.sessionGeneration;
                            activity.api.get("/chat/conversations", new ConversationListCallback(activity, callChatOwner, generation, callChatId));
                        }
                        final String pendingOwnerId = activity.lastSessionId;
                        final String pendingChatId = activity.lastAccountId;
                        // lastAccountId supplies the chat id and lastSessionId the owner; both are
                        // cleared before use, so this restore runs at most once.
                        activity.lastAccountId = "";
                        activity.lastSessionId = "";
                        if (!pendingChatId.isEmpty() && pendingOwnerId.equals(activity.currentUserId())) {
                            final int generation = activity.sessionGeneration;
                            activity.api.get("/chat/conversations", new ConversationListCallback(activity, generation, pendingOwnerId, pendingChatId));
                        }
                        final Intent intent2 = activity.getIntent();
                        final String pushPayload = intent2.getStringExtra("qing_push");
                        intent2.removeExtra("qing_push");
                        // A push payload that is not valid JSON breaks out of this block only; the
                        // presence refresh below still runs.
                        pushHandling: {
                            if (pushPayload != null) {
                                JSONObject push;
                                try {
                                    push = new JSONObject(pushPayload);
                                }
                                catch (Exception ex3) {
                                    break pushHandling;
                                }
                                if (UserSession.isForOwner(activity, push) && activity.currentUserId().equals(push.optString("recipientId"))) {
                                    final String userId = activity.currentUserId();
                                    final String type = push.optString("type");
                                    final int generation = activity.sessionGeneration;
                                    // friend_request and friend_accepted call showLoginDialog.
                                    // "call" looks up /chat/calls (mode 0), "message" looks up
                                    // /chat/conversations (mode 1), and other types are ignored.
                                    if (!type.equals("friend_request") && !type.equals("friend_accepted")) {
                                        if (type.equals("call")) {
                                            activity.api.get("/chat/calls", new CallLookupCallback(activity, userId, generation, push, 0));
                                        }
                                        else if (type.equals("message")) {
                                            activity.api.get("/chat/conversations", new CallLookupCallback(activity, userId, generation, push, 1));
                                        }
                                    }
                                    else {
                                        activity.showLoginDialog();
                                    }
                                }
                            }
                        }
                        // Each presence task is unscheduled before being run immediately, so no
                        // duplicate remains queued.
                        uiHandler.removeCallbacks(presenceSyncTask);
                        presenceSyncTask.run();
                        uiHandler.removeCallbacks(presenceTask);
                        presenceTask.run();
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                FriendRequestsPanel panel2 = (FriendRequestsPanel)target;
                final int seq = requestId;
                final ViewGroup container = panel2.listContainer;
                if (panel2.isActive()) {
                    if (seq != panel2.requestSeq) {
                        return;
                    }
                    if (error != null) {
                        container.removeAllViews();
                        final TextView retryView = panel2.createText(16, -16294836, "加载失败，点击重试");
                        retryView.setPadding(panel2.dp(16), panel2.dp(24), 0, panel2.dp(24));
                        // On error the list container is replaced by a single retry row and the
                        // error is passed to resultConsumer.
                        retryView.setOnClickListener(new CloseClickListener(panel2, 0));
                        container.addView(retryView);
                        panel2.resultConsumer.accept(error);
                        return;
                    }
                    panel2.loaded = true;
                    panel2.receivedRequests = FriendRequestsPanel.toJsonObjectList(data.optJSONArray("incoming"));
                    panel2.sentRequests = FriendRequestsPanel.toJsonObjectList(data.optJSONArray("outgoing"));
                    // optInt yields 0 when "count" is missing.
                    panel2.pendingCount = data.optInt("count");
                    panel2.render();
                    return;
                }
                return;
            }
            case 6: {
                CheckinView checkinView = (CheckinView)target;
                // Checked before fetching is cleared, so a stale reply cannot clear the flag of a
                // newer request still in flight.
                if (requestId != checkinView.requestId) {
                    return;
                }
                checkinView.fetching = false;
                // With requests no longer allowed, the view stops here after clearing fetching and
                // schedules no refresh.
                if (!checkinView.canRequest()) {
                    return;
                }
                if (error == null) {
                    checkinView.updateStatus(data);
                }
                String retryHint;
                if (error == null) {
                    retryHint = "";
                }
                else {
                    // The error's message becomes the hint as is, and may be null.
                    retryHint = error.getMessage();
                }
                checkinView.retryHint = retryHint;
                checkinView.buildEntry();
                // Re-rendered only while the dialog is showing in "checkin" mode; buildEntry runs
                // either way.
                if (checkinView.dialog != null && checkinView.dialog.isShowing() && checkinView.mode.equals("checkin")) {
                    checkinView.render();
                }
                // Scheduled after both success and error.
                checkinView.scheduleRefresh();
                return;
            }
            case 7: {
                ContactLabelsPage contactLabelsPage = (ContactLabelsPage)target;
                final int seq = requestId;
                final TextView countView = contactLabelsPage.countView;
                if (contactLabelsPage.isActive()) {
                    if (seq != contactLabelsPage.generation) {
                        return;
                    }
                    if (error != null) {
                        countView.setText("加载失败，点击重试");
                        countView.setOnClickListener(new ActionClickListener2(contactLabelsPage, 4));
                        contactLabelsPage.errorHandler.accept(error);
                        return;
                    }
                    countView.setOnClickListener(null);
                    // Missing "labels" or "users" arrays are handed to objectsOf as null.
                    contactLabelsPage.labels = ContactLabelsPage.objectsOf(data.optJSONArray("labels"));
                    contactLabelsPage.members = ContactLabelsPage.objectsOf(data.optJSONArray("users"));
                    contactLabelsPage.renderLabels();
                    return;
                } else {
                    return;
                }
            }
            default: {
                ContactProfileView contactProfileView = (ContactProfileView)target;
                final int requestSeq = requestId;
                // Errors go to onEvent without changing contact; stale or inactive replies are
                // dropped.
                if (contactProfileView.isActive() && requestSeq == contactProfileView.requestSeq) {
                    if (error != null) {
                        contactProfileView.onEvent.accept(error);
                        return;
                    }
                    try {
                        // The reply object itself is marked as a friend and stored, and a failing
                        // put is ignored.
                        data.put("state", "friend");
                    }
                    catch (JSONException e2) {}
                    contactProfileView.contact = data;
                    contactProfileView.populate();
                    return;
                }
            }
        }
    }
}

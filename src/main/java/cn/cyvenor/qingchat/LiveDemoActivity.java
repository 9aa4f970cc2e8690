/*
 * Builds and runs a live-room screen entirely in code, choosing one of three modes from the
 * intent's "fragment" extra: a full-screen economic calendar, a demo room with fixed live info, a
 * bundled video and canned chat, or a real room loaded from the server. onCreate assembles a dark
 * top column (header, state bar, video area, control bar) above a chat panel, an input bar and two
 * hidden emoji panels, and layoutVideo later sizes that column. Lifecycle methods gate the network
 * work. onResume finishes the activity if the login cookie captured in onCreate has changed, and
 * otherwise starts loadLiveDetail. onPause reports watch progress once and pauses playback. The
 * JSON fields liveInfo and pageInfo, roomId and the view references are shared state read by
 * updateTitleInfo, updateHostInfo, updateCover and layoutVideo, and helper callbacks receive this
 * activity to reach them. Sharing posts to the selected conversations one at a time and checks the
 * cookie at each step.
 */
package cn.cyvenor.qingchat;

import app.capture.TaskDispatcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import layout.LayoutChangeListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.JsonResponseHandler;
import app.chat.EmojiRenderer;
import app.chat.IdGenerator;
import app.chat.PeriodicUiTask;
import app.chat.ForwardDialog;
import app.chat.ShareResultHandler;
import app.chat.PlaybackErrorListener;
import app.chat.ImageLoader;
import app.chat.CompletionListener;
import app.chat.CandleChartView;
import app.chat.SeekBarListener;
import app.chat.UiTask;
import app.chat.LiveTextWatcher;
import app.chat.StatusDrawable;
import app.chat.CircleImageView;
import app.chat.EditorActionListener;
import app.chat.IconView2;
import app.chat.LivePlayerView;
import app.chat.ActionButton;
import app.chat.LiveRoomCard;
import app.chat.EmojiPickerView;
import app.chat.DismissCloser;
import app.chat.DeferredAction3;
import app.chat.ActionClickListener5;
import app.chat.ApiClient;
import app.chat.ChatUtils;
import app.chat.ChatMessageView;
import app.chat.ActionClickListener7;
import app.chat.LiveDemoRunnable;
import app.chat.VideoPreparedListener2;
import app.chat.LiveDemoClickListener;
import app.chat.LiveDemoCallback;
import app.chat.LiveInfoListener;
import app.chat.ActionConsumer3;
import app.chat.SessionCookieTask;
import app.chat.EconomicCalendarView;
import app.chat.ItemFilter;
import app.chat.ConversationLoader;
import app.chat.LiveRoomCallback;
import app.chat.GenericCallback;

import org.json.JSONObject;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Fields and view references are public, and each listener, callback and runnable below is built
 * with this activity as an argument.
 */
public final class LiveDemoActivity extends Activity {
    /**
     * A single client serves every request here: the room detail, chat messages, the watch report
     * and sharing. onDestroy closes it only when no watch report was sent.
     */
    public final ApiClient api = new ApiClient();
    /**
     * uiTickTask is posted here on each resume. Everything queued on this handler is dropped with
     * removeCallbacksAndMessages(null) in both onPause and onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the text after '=' in the fragment, which is "gold" or "oil" in demo rooms and a UUID
     * for "live=" rooms. It stays empty for "default-live", which sends loadLiveDetail to the
     * preview endpoint and makes showShareDialog refuse.
     */
    public String roomId = "";
    public String roomTitle = "";
    public boolean demoMode;
    /**
     * Cookie snapshot taken in onCreate. isLoggedIn, onResume (through isSessionValid) and
     * showShareDialog compare the current cookie against it, so a change of account after entry is
     * detected.
     */
    public String loginCookie;
    /**
     * Posted to mainHandler on every onResume and removed with all other posts in onPause.
     */
    public final PeriodicUiTask uiTickTask = new PeriodicUiTask(2, this);
    public boolean resumed;
    public boolean paused;
    public boolean destroyed;
    public boolean following;
    public boolean followLocked;
    public boolean keyboardShown;
    public boolean compactHeader;
    /**
     * Set by the first loadLiveDetail that passes its guards, after which that method issues no
     * further requests.
     */
    public boolean loadStarted;
    public boolean videoPrepared;
    /**
     * Width divided by height for the video, used by layoutVideo to size the player area.
     * loadVideo resets it to 16:9 before a new source reports its own size.
     */
    public float aspectRatio = 16f / 9f;
    public final LiveDemoRunnable hideControlsTask = new LiveDemoRunnable(this, 10);
    public long lastSeekMs;
    public long watchReportTime;
    /**
     * Makes reportWatchProgress a once-per-activity call. It also decides whether onDestroy closes
     * the API client.
     */
    public boolean watchReported;
    public MediaPlayer mediaPlayer;
    public boolean speakerOn;
    public JSONObject liveInfo;
    public JSONObject pageInfo;
    public JSONObject demoViewer;
    public String clientId = "";
    /**
     * True while a chat message POST is in flight, so sendMessage ignores further taps until it is
     * cleared.
     */
    public boolean sending;
    /**
     * Paired with clientId: the same text sent again keeps the previous clientId, while new text
     * gets a fresh UUID.
     */
    public String lastClientText = "";
    public String lastError = "";
    public String videoUrl = "";
    public boolean defaultLive;
    /**
     * Last cover mode applied by updateCover. It starts empty, so the first call in a real room
     * always sets the cover image, and later calls replace it only when the mode changes.
     */
    public String coverMode = "";
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * When empty, showShareDialog asks /chat/me first; otherwise it starts loading conversations
     * directly.
     */
    public String conversationCursor = "";
    /**
     * Copied into a new list for each ForwardDialog, so a dialog never holds this list itself.
     */
    public final ArrayList shareConversations = new ArrayList<>();
    public ForwardDialog shareDialog;
    public Dialog sentDialog;
    /**
     * Single background thread used by ConversationLoader while sharing. onDestroy stops it with
     * shutdownNow, which also interrupts a running task.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String giftQuery = "";
    /**
     * Web-based player that can be shown inside videoContainer. onPause suspends it, onResume
     * reloads its url, and closeWebPlayer and onDestroy release it.
     */
    public LivePlayerView webView;

    public LinearLayout contentColumn;
    public FrameLayout videoContainer;
    public View coverLayer;
    public ImageView coverView;
    public ImageView posterView;
    public VideoView videoView;
    public FrameLayout playOverlay;
    public TextView playButton;
    public SeekBar progressBar;
    public TextView timeLabel;
    public LinearLayout controlBar;
    public LinearLayout chatPanel;
    public LinearLayout messageList;
    public ScrollView chatScroll;
    public EditText inputField;
    public TextView statusText;
    public TextView sendButton;
    public LinearLayout inputBar;
    public LinearLayout quickPanel;
    public LinearLayout giftPanel;
    public LinearLayout reactionBar;
    public ChatMessageView rootLayout;
    public TextView liveStateView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView followButton;
    public TextView welcomeView;
    public TextView chatLabelView;
    public FrameLayout chatContainer;
    public TextView announcementView;
    public LinearLayout tabsLayout;
    public TextView hostNameView;
    public CircleImageView avatarView;

    /**
     * Converts milliseconds to whole "mm:ss" using integer division, with minutes not capped at
     * 59. For example, 125000 gives 125 s, which is "02:05", and 3725000 gives "62:05". Negative
     * input, such as -1500, truncates to -1 s and is clamped to "00:00".
     */
    public static String formatTime(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Returns the id of a real live or scheduled room that can be shared, or an empty string. */
    public static String shareableLiveId(JSONObject info) {
        // Demo payloads (demo:true) and a null info never count as shareable.
        if (info != null && !info.optBoolean("demo")) {
            String state = info.optString("state");
            if (!"live".equals(state) && !"scheduled".equals(state)) {
                return "";
            }
            String id = info.optString("id");
            // The id goes through the same pattern as a "live=" fragment, so anything other than a
            // hyphenated hex UUID yields an empty string even when the state is live.
            if (isValidFragment("live=" + id)) {
                return id;
            }
        }
        return "";
    }

    /**
     * Accepts exactly "room=gold", "room=oil", "calendar", or "live=" followed by an 8-4-4-4-12
     * hex UUID in either case. For example, "live=123e4567-e89b-12d3-a456-426614174000" passes,
     * while "live=abc" and "default-live" fail, which is why onCreate tests "default-live" on its
     * own. A null fragment fails because each equals is called on a literal and the regex is
     * guarded by the null check.
     */
    public static boolean isValidFragment(String fragment) {
        return "room=gold".equals(fragment) || "room=oil".equals(fragment) || "calendar".equals(fragment)
                || fragment != null
                && fragment.matches("live=[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

    /**
     * Returns the fallback when the source is null or the value is blank after trimming, but
     * otherwise returns the value untrimmed. For example, "  " gives the fallback, while " Li " is
     * returned as " Li ".
     */
    public static String textOr(String key, String fallback, JSONObject source) {
        String value;
        if (source == null) {
            value = "";
        } else {
            value = ApiClient.optStringOrEmpty(key, source);
        }
        if (value.trim().isEmpty()) {
            return fallback;
        }
        return value;
    }

    /**
     * Builds a focusable, described frame with a 23dp icon centered in it. Clicks are routed
     * through ActionClickListener7 to the given action. Callers choose the frame's own size
     * through their LayoutParams, and some replace its background.
     */
    public final FrameLayout iconButton(
            String icon,
            String contentDescription,
            int color,
            Runnable action
    ) {
        FrameLayout frame = new FrameLayout(this);
        frame.setContentDescription(contentDescription);
        frame.setFocusable(true);
        frame.setOnClickListener(
            new ActionClickListener7(6, action)
        );
        ActionButton iconView = new ActionButton(color, this, icon);
        frame.addView(
            iconView,
            new FrameLayout.LayoutParams(
                ChatUtils.dpToPx(this, 23),
                ChatUtils.dpToPx(this, 23),
                Gravity.CENTER
            )
        );
        return frame;
    }

    /**
     * Runs only in a real room, while resumed, on the first call, and after the video views exist.
     * In calendar mode videoView stays null, so nothing is requested there. onResume sets resumed
     * before calling this method, which is what lets the guard pass.
     */
    public final void loadLiveDetail() {
        if (!demoMode && resumed && !loadStarted && videoView != null) {
            mainHandler.removeCallbacks(hideControlsTask);
            loadStarted = true;
            // A "default-live" entry has no room id, so it asks the public preview endpoint
            // instead. Otherwise the id read at request time is handed to the callback together
            // with the request.
            if (roomId.isEmpty()) {
                api.get("/public-live/preview", new LiveDemoCallback(this, 5));
                return;
            }
            String id = roomId;
            api.get(ChatUtils.concat("/chat/live/", id), new LiveRoomCallback(this, id, 1));
        }
    }

    /**
     * Single-line chip with end ellipsis, 5dp side padding and a rounded background with a 1dp
     * translucent border. It is used for the live-state, title and quality chips and for the host
     * and level badges in addMessage.
     */
    public final TextView chipView(String text, int textSize, int textColor, int backgroundColor) {
        TextView chip = ChatUtils.createTextView(this, text, textSize, textColor);
        chip.setGravity(Gravity.CENTER);
        chip.setMinimumHeight(0);
        chip.setIncludeFontPadding(true);
        chip.setMaxLines(1);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(ChatUtils.dpToPx(this, 5), 0, ChatUtils.dpToPx(this, 5), 0);
        GradientDrawable chipBackground = ChatUtils.createRoundedBackground(this, backgroundColor, 22);
        chipBackground.setStroke(ChatUtils.dpToPx(this, 1), 0x337EB3A0);
        chip.setBackground(chipBackground);
        return chip;
    }

    public final void spawnHeart(String icon) {
        // Cap the number of icons floating over the chat at once.
        if (chatContainer.getChildCount() > 7) {
            return;
        }
        // The limit counts every child of chatContainer, including the chat ScrollView and, in
        // demo rooms, the three fixed hearts. That leaves room for up to 7 floating icons in a
        // real room but only 4 in a demo (1 + 3 + 4 = 8 children).
        View floating = new ActionButton(0xFFFF637C, this, icon);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ChatUtils.dpToPx(this, 27),
            ChatUtils.dpToPx(this, 27),
            Gravity.BOTTOM | Gravity.END
        );
        params.rightMargin = ChatUtils.dpToPx(this, 7);
        params.bottomMargin = ChatUtils.dpToPx(this, 5);
        chatContainer.addView(floating, params);
        // Floats 110dp upward while fading out over 1.5 s, and hands the view to a UiTask when the
        // animation ends.
        floating.animate().translationY(-ChatUtils.dpToPx(this, 110)).alpha(0f).setDuration(1500L)
                .withEndAction(new UiTask(this, floating, 4)).start();
    }

    /**
     * Only valid in real rooms, because coverView and posterView are created only in onCreate's
     * non-demo branch. The mode comes from pageInfo's coverMode when it is "room", "weekend" or
     * "ended". Otherwise an ended live state gives "ended" and anything else gives "room". For
     * example, a null pageInfo with liveInfo in state "ended" gives "ended".
     */
    public final void updateCover() {
        JSONObject page = pageInfo;
        JSONObject live = liveInfo;
        String poster = "";
        String mode;
        if (page == null) {
            mode = "";
        } else {
            mode = ApiClient.optStringOrEmpty("coverMode", page);
        }
        if (!"room".equals(mode) && !"weekend".equals(mode) && !"ended".equals(mode)) {
            if (live != null && "ended".equals(ApiClient.optStringOrEmpty("state", live))) {
                mode = "ended";
            } else {
                mode = "room";
            }
        }
        if (!mode.equals(coverMode)) {
            coverMode = mode;
            coverView.setImageResource(mode.equals("ended")
                    ? R.drawable.live_cover_ended
                    : mode.equals("weekend") ? R.drawable.live_cover_weekend : R.drawable.live_cover_room);
            coverView.setContentDescription(mode.equals("ended")
                    ? "本场直播已结束"
                    : mode.equals("weekend") ? "周末休息，暂停直播" : "期聊直播间封面");
        }
        JSONObject currentPage = pageInfo;
        String configuredPoster;
        if (currentPage == null) {
            configuredPoster = "";
        } else {
            configuredPoster = ApiClient.optStringOrEmpty("poster", currentPage);
        }
        // The built-in cover for the mode is already shown, so only a custom poster is loaded.
        String defaultPoster = ChatUtils.concat("/public-live/covers/", mode, "-v1.jpg");
        // A poster equal to the mode's default path, either relative or prefixed with the origin,
        // is treated as no poster. For example, with mode "room",
        // "/public-live/covers/room-v1.jpg" leaves poster empty.
        if (!configuredPoster.equals(defaultPoster)
                && !configuredPoster.equals(ApiClient.origin() + defaultPoster)) {
            poster = configuredPoster;
        }
        // With no custom poster, the loader is still called when posterView carries a tag, and the
        // tag is then cleared. A later call with neither a poster nor a tag skips the loader
        // entirely.
        if (!poster.isEmpty() || posterView.getTag() != null) {
            imageLoader.loadIntoView(posterView, poster, 1280, true);
            if (poster.isEmpty()) {
                posterView.setTag(null);
            }
        }
    }

    public final void updateHostInfo() {
        // In demo mode the room counts as live whatever liveInfo says, and liveInfo is
        // dereferenced below. Demo callers must therefore set liveInfo first, as onCreate does
        // before calling updateTitleInfo.
        boolean live = demoMode || liveInfo != null && "live".equals(liveInfo.optString("state"));
        JSONObject profile;
        // For a live room the profile is picked in order: scheduledPresenter if it has an avatar,
        // then presenterProfile if it has an avatar, else liveInfo itself. When the room is not
        // live, pageInfo's mobileHeader is used, or null.
        if (live) {
            profile = liveInfo;
            JSONObject scheduled = profile.optJSONObject("scheduledPresenter");
            if (scheduled == null || ApiClient.optStringOrEmpty("avatar", scheduled).isEmpty()) {
                JSONObject presenter = profile.optJSONObject("presenterProfile");
                if (presenter != null && !ApiClient.optStringOrEmpty("avatar", presenter).isEmpty()) {
                    profile = presenter;
                }
            } else {
                profile = scheduled;
            }
        } else {
            JSONObject page = pageInfo;
            if (page == null) {
                profile = null;
            } else {
                profile = page.optJSONObject("mobileHeader");
            }
        }
        if (live) {
            // The name falls back from the profile's "name" to liveInfo's "host" and then to a
            // fixed label, because textOr returns the fallback on a null or blank profile value.
            String name = textOr("name", liveInfo.optString("host", "期聊直播"), profile);
            hostNameView.setText(name);
            // Demo rooms keep the subtitle, chat label and portrait set in onCreate. Only the host
            // name is refreshed.
            if (!demoMode) {
                subtitleView.setText(textOr("role", "期货研究", profile));
                chatLabelView.setText("互动中");
                imageLoader.loadPortrait(avatarView, ApiClient.optStringOrEmpty("avatar", profile), name);
            }
        } else {
            hostNameView.setText(textOr("name", "期聊直播", profile));
            subtitleView.setText(textOr("subtitle", "期货研究", profile));
            chatLabelView.setText(textOr("chatLabel", "互动中", profile));
            String avatar = textOr("avatar", "", profile);
            // An empty avatar falls back to the bundled brand icon path. If the avatar still has
            // no drawable right after the call, the app icon resource is shown.
            imageLoader.loadIntoView(avatarView, avatar.isEmpty() ? "/brand/icon-v2-64.png" : avatar, 1280, true);
            if (avatarView.getDrawable() == null) {
                avatarView.setImageResource(R.drawable.app_icon);
            }
        }
        avatarView.setContentDescription(hostNameView.getText() + "头像");
        followButton.setText(following ? "已关注" : "＋ 关注");
        boolean canFollow = true;
        // Operator precedence groups this as locked OR no liveInfo OR (no hostUserId AND not
        // demo). A demo room whose liveInfo has no hostUserId still gets an enabled follow button,
        // while a real room needs a hostUserId.
        if (followLocked || liveInfo == null || liveInfo.optString("hostUserId").isEmpty() && !demoMode) {
            canFollow = false;
        }
        followButton.setEnabled(canFollow);
    }

    public final void updateTitleInfo() {
        JSONObject info = liveInfo;
        // Nothing is updated until liveInfo exists. A real room therefore keeps its onCreate
        // placeholders until the detail response sets liveInfo.
        if (info == null) {
            return;
        }
        // roomTitle keeps the server title even in demo rooms, where the visible chip shows a
        // fixed instrument label. The content description therefore still reads the server title.
        String title = info.optString("displayTitle", info.optString("title"));
        roomTitle = title;
        if (demoMode) {
            if (roomId.equals("oil")) {
                title = "CL 原油期货 \ufe40";
            } else {
                title = "XAUUSD 黄金期货 \ufe40";
            }
        }
        titleView.setText(title);
        titleView.setContentDescription(roomTitle);
        updateHostInfo();
        welcomeView.setText("欢迎来到直播间！本场主题：" + roomTitle);
        String state = liveInfo.optString("state");
        // Demo rooms always show the live label. In a real room, "live" shows live, "scheduled"
        // shows the pending label, and every other state, including an empty one, shows ended.
        liveStateView.setText(!demoMode && !state.equals("live")
                ? state.equals("scheduled") ? "● 待开播" : "● 已结束"
                : "● 直播中");
        announcementView.setText(liveInfo.optString("announcement", "暂无直播公告") + "\n\n"
                + liveInfo.optString("description"));
    }

    public final void relayout() {
        // Before the first layout pass the root has zero size, and layoutVideo then does nothing.
        layoutVideo(rootLayout.getWidth(), rootLayout.getHeight());
    }

    /**
     * Sets the top column's height from the player width. The 145dp chrome is the sum of
     * contentColumn's fixed rows: a 52dp top bar, a 1dp seam, a 44dp state bar and a 48dp control
     * bar. The 97dp compact value drops the control bar, which closeWebPlayer shows again when it
     * clears compactHeader.
     */
    public final void layoutVideo(int width, int height) {
        if (contentColumn != null && height != 0 && width != 0) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape hides the chat, the input and both panels before the panel heights are
            // read, so giftHeight and quickHeight come out as 0 there.
            chatPanel.setVisibility(landscape ? View.GONE : View.VISIBLE);
            inputBar.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if (landscape && giftPanel != null) {
                giftPanel.setVisibility(View.GONE);
            }
            if (landscape && quickPanel != null) {
                quickPanel.setVisibility(View.GONE);
            }
            int available = Math.max(0, height - rootLayout.getPaddingTop() - rootLayout.getPaddingBottom());
            int innerWidth = Math.max(0, width - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight());
            int chromeHeight = ChatUtils.dpToPx(this, compactHeader ? 97 : 145);
            // With dpToPx(145) = 435 and a 1080 px inner width at 16:9, this gives round(607.5) +
            // 435 = 1043 px.
            int preferred = Math.round(innerWidth / aspectRatio) + chromeHeight;
            int giftHeight = giftPanel != null && giftPanel.getVisibility() == View.VISIBLE
                    ? Math.max(ChatUtils.dpToPx(this, 220), giftPanel.getMeasuredHeight())
                    : 0;
            int quickHeight = quickPanel != null && quickPanel.getVisibility() == View.VISIBLE
                    ? ChatUtils.dpToPx(this, 116)
                    : 0;
            int reserved = ChatUtils.dpToPx(this, 160) + giftHeight + quickHeight;
            // In landscape the player takes the whole height.
            if (!landscape) {
                // In portrait the column is clamped between the chrome height and what is left
                // after the reserved space. Continuing the example, with dpToPx(160) = 480 and no
                // panels open, a 2200 px root gives min(1043, max(435, 1720)) = 1043. A 1400 px
                // root gives min(1043, 920) = 920.
                available = Math.min(preferred, Math.max(chromeHeight, available - reserved));
            }
            // requestLayout is issued only when the height actually changes, so repeated calls
            // with the same size cause no further layout pass.
            if (contentColumn.getLayoutParams().height != available) {
                contentColumn.getLayoutParams().height = available;
                contentColumn.requestLayout();
            }
        }
    }

    public final boolean isLoggedIn() {
        // Demo rooms always count as logged in. Otherwise the current cookie must equal the
        // snapshot from onCreate, and two nulls also count as equal.
        return demoMode || Objects.equals(loginCookie,
                ApiClient.currentCookie());
    }

    public final void reportWatchProgress() {
        // Sends at most one report per activity, and only for a real room with a prepared video
        // and an unchanged login. watchReportTime records the uptime clock when it was sent.
        if (!demoMode && videoPrepared && videoView != null && !watchReported && isLoggedIn()) {
            watchReported = true;
            watchReportTime = SystemClock.elapsedRealtime();
            String path = ChatUtils.concat(new StringBuilder("/chat/live/"), roomId, "/watch");
            Integer position = Math.max(0, videoView.getCurrentPosition());
            JSONObject info = liveInfo;
            // The position is clamped to zero or more. The duration is sent only when playbackType
            // is "video"; any other or missing type reports 0, since a live stream has no fixed
            // length.
            JSONObject body = ApiClient.jsonOf("positionMs", position, "durationMs",
                    info != null && info.optString("playbackType").equals("video")
                            ? Math.max(0, videoView.getDuration())
                            : 0);
            api.post("POST", path, body, new LiveDemoCallback(this, 4));
        }
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides in layoutVideo whether the chat and input are shown, so the layout
        // is recomputed on every configuration change.
        relayout();
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing extra is null: it fails each equals test and isValidFragment, so the activity
        // finishes.
        String fragment = getIntent().getStringExtra("fragment");
        rootLayout = new ChatMessageView(this, this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Calendar mode builds only the calendar view. videoView stays null, which makes onResume
        // and loadLiveDetail skip their work.
        if ("calendar".equals(fragment)) {
            rootLayout.addView(
                new EconomicCalendarView(this, new LiveDemoRunnable(this, 0)),
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
            ChatUtils.setupSystemBars(this, rootLayout, false);
            return;
        }
        defaultLive = "default-live".equals(fragment);
        if (!defaultLive && !isValidFragment(fragment)) {
            finish();
            return;
        }
        // roomId is the text after the first '=': "room=oil" gives "oil", and "live=<uuid>" gives
        // the UUID. default-live leaves it empty, which later makes loadLiveDetail use the preview
        // and makes showShareDialog refuse.
        demoMode = !defaultLive && fragment.startsWith("room=");
        if (!defaultLive) {
            roomId = fragment.substring(fragment.indexOf('=') + 1);
        }
        roomTitle = demoMode ? (roomId.equals("oil") ? "原油夜盘观察" : "黄金期货盘面解读") : "直播间";
        // Captured before the first request so that later comparisons see the account the screen
        // was opened with.
        loginCookie = ApiClient.currentCookie();
        api.get("/chat/me", new LiveDemoCallback(this, 0));

        // The dark top column holds, in order, the header row, a 1dp seam, the state bar, the
        // video area and the control bar. Its height is managed by layoutVideo.
        contentColumn = ChatUtils.createVerticalLayout(this);
        contentColumn.setBackgroundColor(0xFF002B22);

        LinearLayout topBar = ChatUtils.createCenteredRow(this);
        topBar.setPadding(
            ChatUtils.dpToPx(this, 4),
            ChatUtils.dpToPx(this, 4),
            ChatUtils.dpToPx(this, 4),
            ChatUtils.dpToPx(this, 4)
        );
        // Back and close both use LiveDemoRunnable code 0, which is the same code given to the
        // calendar view.
        FrameLayout backButton = iconButton(
            "back",
            "返回",
            Color.WHITE,
            new LiveDemoRunnable(this, 0)
        );
        topBar.addView(
            backButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 28),
                ChatUtils.dpToPx(this, 48)
            )
        );
        avatarView = new CircleImageView(this, true);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Demo rooms show a fixed portrait per room. Real rooms start with the app icon until
        // updateHostInfo loads the host avatar.
        avatarView.setImageResource(
            demoMode
                ? (roomId.equals("oil") ? R.drawable.portrait_2 : R.drawable.portrait_4)
                : R.drawable.app_icon
        );
        topBar.addView(
            avatarView,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 44),
                ChatUtils.dpToPx(this, 44)
            )
        );
        LinearLayout topTextColumn = ChatUtils.createVerticalLayout(this);
        topTextColumn.setPadding(
            ChatUtils.dpToPx(this, 7),
            0,
            ChatUtils.dpToPx(this, 3),
            0
        );
        hostNameView = ChatUtils.createTextView(this, "讲师", 13, Color.WHITE);
        hostNameView.setTypeface(null, android.graphics.Typeface.BOLD);
        hostNameView.setSingleLine();
        hostNameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout hostNameRow = ChatUtils.createCenteredRow(this);
        hostNameRow.addView(hostNameView);
        if (demoMode) {
            // The verified mark is added only in demo rooms, and nothing later adds it for a real
            // host.
            IconView2 verifiedIcon = new IconView2(this, "verified", 0xFFFFC33D);
            LinearLayout.LayoutParams verifiedParams = new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 12),
                ChatUtils.dpToPx(this, 12)
            );
            verifiedParams.leftMargin = ChatUtils.dpToPx(this, 4);
            hostNameRow.addView(verifiedIcon, verifiedParams);
        }
        topTextColumn.addView(hostNameRow);
        subtitleView = ChatUtils.createTextView(
            this,
            demoMode ? "12.8万 粉丝" : "期货研究",
            10,
            0xFFD4E7E0
        );
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        topBar.addView(
            topTextColumn,
            ChatUtils.addWithParams(1f, 0, -2, topTextColumn, subtitleView)
        );
        // Its label and enabled state are rewritten by updateHostInfo from following and
        // followLocked.
        followButton = ChatUtils.createButton(
            this,
            "＋ 关注",
            new LiveDemoRunnable(this, 8)
        );
        followButton.setMinHeight(0);
        followButton.setPadding(
            ChatUtils.dpToPx(this, 3),
            0,
            ChatUtils.dpToPx(this, 3),
            0
        );
        followButton.setTextSize(12);
        followButton.setMaxLines(1);
        followButton.setTextColor(Color.WHITE);
        GradientDrawable followBackground = ChatUtils.createRoundedBackground(
            this,
            0xFF00875E,
            20
        );
        followBackground.setStroke(ChatUtils.dpToPx(this, 1), Color.WHITE);
        followButton.setBackground(followBackground);
        topBar.addView(
            followButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 52),
                ChatUtils.dpToPx(this, 28)
            )
        );
        LinearLayout cozeBadge = ChatUtils.createCenteredRow(this);
        cozeBadge.setPadding(
            ChatUtils.dpToPx(this, 7),
            0,
            ChatUtils.dpToPx(this, 7),
            0
        );
        GradientDrawable cozeBackground = ChatUtils.createRoundedBackground(
            this,
            0xFF062E25,
            20
        );
        cozeBackground.setStroke(ChatUtils.dpToPx(this, 1), 0xFF305046);
        cozeBadge.setBackground(cozeBackground);
        if (demoMode) {
            FrameLayout avatars = new FrameLayout(this);
            // Three 20dp avatars overlap with left margins of 0, 12 and 24dp, so the last one ends
            // at 24 + 20 = 44dp, the width given to their frame.
            for (int index = 0; index < 3; index++) {
                CircleImageView badgeAvatar = new CircleImageView(this, true);
                badgeAvatar.setImageResource(
                    index == 0
                        ? R.drawable.portrait_3
                        : index == 1 ? R.drawable.portrait_5 : R.drawable.portrait_4
                );
                FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                    ChatUtils.dpToPx(this, 20),
                    ChatUtils.dpToPx(this, 20)
                );
                avatarParams.leftMargin = ChatUtils.dpToPx(this, index * 12);
                avatars.addView(badgeAvatar, avatarParams);
            }
            cozeBadge.addView(
                avatars,
                new LinearLayout.LayoutParams(
                    ChatUtils.dpToPx(this, 44),
                    ChatUtils.dpToPx(this, 20)
                )
            );
        }
        chatLabelView = ChatUtils.createTextView(
            this,
            demoMode ? "1.3万" : "互动中",
            10,
            Color.WHITE
        );
        chatLabelView.setMaxLines(1);
        // Capped at 84dp and ellipsized because updateHostInfo can replace the placeholder with
        // server text of any length.
        chatLabelView.setMaxWidth(ChatUtils.dpToPx(this, 84));
        chatLabelView.setEllipsize(TextUtils.TruncateAt.END);
        cozeBadge.addView(chatLabelView);
        cozeBadge.setOnClickListener(
            new LiveDemoClickListener(this, 2)
        );
        LinearLayout.LayoutParams cozeParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ChatUtils.dpToPx(this, 28)
        );
        cozeParams.leftMargin = ChatUtils.dpToPx(this, 6);
        topBar.addView(cozeBadge, cozeParams);
        FrameLayout closeButton = iconButton(
            "close",
            "关闭直播间",
            Color.WHITE,
            new LiveDemoRunnable(this, 0)
        );
        topBar.addView(
            closeButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 30),
                ChatUtils.dpToPx(this, 48)
            )
        );
        contentColumn.addView(
            topBar,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 52)
            )
        );
        View seam = new View(this);
        seam.setBackgroundColor(0xFF21453A);
        contentColumn.addView(
            seam,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 1)
            )
        );

        LinearLayout stateBar = ChatUtils.createCenteredRow(this);
        stateBar.setPadding(ChatUtils.dpToPx(this, 10), 0, ChatUtils.dpToPx(this, 4), 0);
        // The state chip starts with a placeholder in real rooms, and updateTitleInfo sets its
        // final label.
        liveStateView = chipView(
            demoMode ? "● 直播中" : "● 直播间",
            11,
            Color.WHITE,
            0xFFDF2826
        );
        stateBar.addView(
            liveStateView,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 62),
                ChatUtils.dpToPx(this, 24)
            )
        );
        titleView = chipView(roomTitle, 11, Color.WHITE, 0xFF153E33);
        titleView.setContentDescription(roomTitle);
        titleView.setOnClickListener(new LiveDemoClickListener(this, 3));
        // Width 0 with weight 1 lets the title chip take whatever the fixed-width chips beside it
        // leave.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            ChatUtils.dpToPx(this, 24),
            1f
        );
        titleParams.leftMargin = ChatUtils.dpToPx(this, 6);
        titleParams.rightMargin = ChatUtils.dpToPx(this, 8);
        stateBar.addView(titleView, titleParams);
        TextView qualityView = chipView(demoMode ? "高清" : "原画", 11, Color.WHITE, 0xFF082E25);
        qualityView.setOnClickListener(
            new LiveDemoClickListener(this, 4)
        );
        stateBar.addView(
            qualityView,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 43),
                ChatUtils.dpToPx(this, 24)
            )
        );
        // The same fullscreen action (code 2) appears here and again in the control bar.
        FrameLayout fullscreenButton = iconButton(
            "fullscreen",
            "横屏看盘",
            Color.WHITE,
            new LiveDemoRunnable(this, 2)
        );
        stateBar.addView(
            fullscreenButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 36),
                ChatUtils.dpToPx(this, 44)
            )
        );
        contentColumn.addView(
            stateBar,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 44)
            )
        );

        // FrameLayout draws children in the order they are added: the video first, then the cover
        // layer, the demo label and, last, the play overlay on top.
        videoContainer = new FrameLayout(this);
        videoView = new VideoView(this);
        videoContainer.addView(
            videoView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        );
        // Demo rooms cover the video with a chart view. Real rooms stack posterView above
        // coverView, so a loaded custom poster hides the built-in mode image. updateCover is
        // called here only because both image views now exist.
        if (demoMode) {
            coverLayer = new CandleChartView(this, true);
        } else {
            FrameLayout cover = new FrameLayout(this);
            coverLayer = cover;
            coverView = new ImageView(this);
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.addView(
                coverView,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
            posterView = new ImageView(this);
            posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.addView(
                posterView,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
            updateCover();
        }
        // Transparent in demo rooms; in real rooms the cover uses the column's dark green.
        coverLayer.setBackgroundColor(demoMode ? Color.TRANSPARENT : 0xFF002B22);
        videoContainer.addView(
            coverLayer,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        if (demoMode) {
            TextView mockLabel = ChatUtils.createTextView(
                this,
                "演示数据",
                9,
                0xFF91B4A7
            );
            FrameLayout.LayoutParams mockParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END
            );
            mockParams.setMargins(
                0,
                ChatUtils.dpToPx(this, 4),
                ChatUtils.dpToPx(this, 12),
                0
            );
            videoContainer.addView(mockLabel, mockParams);
        }
        // Shares action code 14 with the control-bar play button. togglePlayback hides it while
        // playing, and real rooms hide it at the end of onCreate.
        playOverlay = iconButton(
            "play",
            "播放视频",
            Color.WHITE,
            new LiveDemoRunnable(this, 14)
        );
        playOverlay.setBackground(
            ChatUtils.createRoundedBackground(this, 0xCC006148, 40)
        );
        videoContainer.addView(
            playOverlay,
            new FrameLayout.LayoutParams(
                ChatUtils.dpToPx(this, 56),
                ChatUtils.dpToPx(this, 56),
                Gravity.CENTER
            )
        );
        videoView.setOnInfoListener(
            new LiveInfoListener(this)
        );
        videoContainer.setOnClickListener(
            new LiveDemoClickListener(this, 5)
        );
        // Weight 1 with zero height gives the video whatever remains of the column after the fixed
        // rows, which is the width / aspectRatio part that layoutVideo budgets.
        contentColumn.addView(
            videoContainer,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        );

        controlBar = ChatUtils.createCenteredRow(this);
        controlBar.setPadding(ChatUtils.dpToPx(this, 5), 0, ChatUtils.dpToPx(this, 5), 0);
        playButton = ChatUtils.createButton(
            this,
            "▶",
            new LiveDemoRunnable(this, 14)
        );
        playButton.setMinHeight(0);
        playButton.setPadding(0, 0, 0, 0);
        playButton.setTextSize(18);
        playButton.setTextColor(Color.WHITE);
        playButton.setContentDescription("播放或暂停");
        controlBar.addView(
            playButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 36),
                ChatUtils.dpToPx(this, 44)
            )
        );
        // The demo clip's length is shown in the initial label. Real rooms show a live label
        // instead of a duration.
        timeLabel = ChatUtils.createTextView(
            this,
            demoMode ? "00:00 / 00:12" : "00:00 / 直播",
            11,
            Color.WHITE
        );
        controlBar.addView(
            timeLabel,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 83),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        progressBar = new SeekBar(this);
        progressBar.setPadding(
            ChatUtils.dpToPx(this, 8),
            0,
            ChatUtils.dpToPx(this, 8),
            0
        );
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFC7DED4));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF295347));
        progressBar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        GradientDrawable track = ChatUtils.createRoundedBackground(this, 0xFF295347, 3);
        track.setSize(ChatUtils.dpToPx(this, 100), ChatUtils.dpToPx(this, 3));
        GradientDrawable fill = ChatUtils.createRoundedBackground(this, 0xFFC7DED4, 3);
        fill.setSize(ChatUtils.dpToPx(this, 100), ChatUtils.dpToPx(this, 3));
        // The layer ids are the ones SeekBar looks up. The ClipDrawable reveals the fill from the
        // left in proportion to its level, and both layers are pinned to a 3dp centered strip so
        // the thumb, a 13dp circle, is taller than the track.
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{ track, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL) });
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        progressDrawable.setLayerGravity(
            0,
            Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL
        );
        progressDrawable.setLayerGravity(
            1,
            Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL
        );
        progressDrawable.setLayerHeight(0, ChatUtils.dpToPx(this, 3));
        progressDrawable.setLayerHeight(1, ChatUtils.dpToPx(this, 3));
        progressBar.setProgressDrawable(progressDrawable);
        GradientDrawable thumb = ChatUtils.createRoundedBackground(this, 0xFFFFFFFF, 20);
        thumb.setSize(ChatUtils.dpToPx(this, 13), ChatUtils.dpToPx(this, 13));
        progressBar.setThumb(thumb);
        progressBar.setContentDescription("播放进度");
        progressBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
        controlBar.addView(
            progressBar,
            new LinearLayout.LayoutParams(
                0,
                ChatUtils.dpToPx(this, 36),
                1f
            )
        );
        FrameLayout muteButton = iconButton(
            "speaker",
            "切换静音",
            Color.WHITE,
            new LiveDemoRunnable(this, 1)
        );
        controlBar.addView(
            muteButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 36),
                ChatUtils.dpToPx(this, 44)
            )
        );
        FrameLayout rotateButton = iconButton(
            "fullscreen",
            "横屏看盘",
            Color.WHITE,
            new LiveDemoRunnable(this, 2)
        );
        controlBar.addView(
            rotateButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 36),
                ChatUtils.dpToPx(this, 44)
            )
        );
        contentColumn.addView(
            controlBar,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 48)
            )
        );

        // Fixed 430dp start height, which layoutVideo replaces once the root has been measured.
        rootLayout.addView(
            contentColumn,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 430)
            )
        );

        // Weight 1 gives the chat panel the height left under the top column and above the input
        // bar and panels.
        chatPanel = ChatUtils.createVerticalLayout(this);
        chatPanel.setBackgroundColor(0xFFFAFAFA);
        rootLayout.addView(
            chatPanel,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        );
        tabsLayout = ChatUtils.createCenteredRow(this);
        chatPanel.addView(tabsLayout);
        chatContainer = new FrameLayout(this);
        chatPanel.addView(
            chatContainer,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        );
        // The scroll view sits inside chatContainer so that floating hearts added by spawnHeart
        // draw above the messages.
        chatScroll = new ScrollView(this);
        chatScroll.setVerticalScrollBarEnabled(false);
        chatContainer.addView(
            chatScroll,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        LinearLayout chatListContent = ChatUtils.createVerticalLayout(this);
        chatListContent.setPadding(
            ChatUtils.dpToPx(this, 13),
            ChatUtils.dpToPx(this, 8),
            ChatUtils.dpToPx(this, 13),
            ChatUtils.dpToPx(this, 10)
        );
        chatScroll.addView(chatListContent);
        statusText = ChatUtils.createTextView(this, "", 10, 0xFF7B827E);
        statusText.setVisibility(View.GONE);
        statusText.addTextChangedListener(new LiveTextWatcher(this, 0));
        chatListContent.addView(statusText);
        LinearLayout welcomeRow = ChatUtils.createCenteredRow(this);
        welcomeRow.setPadding(
            ChatUtils.dpToPx(this, 8),
            0,
            ChatUtils.dpToPx(this, 6),
            0
        );
        welcomeRow.setBackground(
            ChatUtils.createRoundedBackground(this, 0xFFE3F2E9, 10)
        );
        IconView2 announcementIcon = new IconView2(this, "announcement", 0xFF008750);
        welcomeRow.addView(
            announcementIcon,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 19),
                ChatUtils.dpToPx(this, 19)
            )
        );
        welcomeView = ChatUtils.createTextView(
            this,
            "欢迎来到直播间！",
            12,
            0xFF172922
        );
        welcomeView.setPadding(
            ChatUtils.dpToPx(this, 7),
            0,
            ChatUtils.dpToPx(this, 4),
            0
        );
        welcomeView.setSingleLine();
        welcomeView.setEllipsize(TextUtils.TruncateAt.END);
        welcomeRow.addView(
            welcomeView,
            new LinearLayout.LayoutParams(
                0,
                ChatUtils.dpToPx(this, 28),
                1f
            )
        );
        welcomeView.setGravity(Gravity.CENTER_VERTICAL);
        welcomeRow.addView(
            ChatUtils.createTextView(this, "›", 22, 0xFF075B45)
        );
        welcomeRow.setOnClickListener(
            new LiveDemoClickListener(this, 0)
        );
        chatListContent.addView(
            welcomeRow,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 28)
            )
        );
        // addMessage appends rows here. updateTabs shows either this list or announcementView,
        // never both.
        messageList = ChatUtils.createVerticalLayout(this);
        chatListContent.addView(messageList);
        announcementView = ChatUtils.createTextView(
            this,
            "",
            14,
            0xFF172922
        );
        announcementView.setPadding(
            0,
            ChatUtils.dpToPx(this, 12),
            0,
            ChatUtils.dpToPx(this, 12)
        );
        announcementView.setVisibility(View.GONE);
        chatListContent.addView(announcementView);
        // Must come after messageList and announcementView exist, since updateTabs sets their
        // visibility. Passing false starts on the chat tab.
        updateTabs(false);
        if (demoMode) {
            for (int index = 0; index < 3; index++) {
                ActionButton burst = new ActionButton(
                    index == 0 ? 0xFFFF5E78 : 0xFFFFA0AF,
                    this,
                    "heartFilled"
                );
                // Sizes are 28, 13 and 10dp (16 - index * 3 for index 1 and 2), with right margins
                // of 16, 12 and 8dp and bottom margins of 38, 66 and 94dp. These three views count
                // toward spawnHeart's child limit.
                float sizeDp = index == 0 ? 28f : 16f - index * 3;
                FrameLayout.LayoutParams burstParams = new FrameLayout.LayoutParams(
                    ChatUtils.dpToPx(this, sizeDp),
                    ChatUtils.dpToPx(this, sizeDp),
                    Gravity.BOTTOM | Gravity.RIGHT
                );
                burstParams.rightMargin = ChatUtils.dpToPx(this, 16 - index * 4);
                burstParams.bottomMargin = ChatUtils.dpToPx(this, index * 28 + 38);
                chatContainer.addView(burst, burstParams);
            }
        }

        inputBar = ChatUtils.createCenteredRow(this);
        inputBar.setBackgroundColor(0xFFFAFAFA);
        inputBar.setPadding(
            ChatUtils.dpToPx(this, 8),
            ChatUtils.dpToPx(this, 6),
            ChatUtils.dpToPx(this, 8),
            ChatUtils.dpToPx(this, 10)
        );
        FrameLayout imageButton = iconButton(
            "smile",
            "表情",
            0xFF075B45,
            new LiveDemoRunnable(this, 3)
        );
        inputBar.addView(
            imageButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 34),
                ChatUtils.dpToPx(this, 44)
            )
        );
        inputField = new EditText(this);
        inputField.setTextSize(14);
        inputField.setHint("说点什么…");
        inputField.setMaxLines(2);
        inputField.setMinHeight(ChatUtils.dpToPx(this, 32));
        inputField.setGravity(Gravity.CENTER_VERTICAL);
        inputField.setIncludeFontPadding(false);
        // Caps input at 200 characters. Send is offered as the keyboard action, and
        // EditorActionListener receives it.
        inputField.setFilters(
            new InputFilter[] { new InputFilter.LengthFilter(200) }
        );
        inputField.setPadding(
            ChatUtils.dpToPx(this, 10),
            ChatUtils.dpToPx(this, 6),
            ChatUtils.dpToPx(this, 10),
            ChatUtils.dpToPx(this, 6)
        );
        GradientDrawable inputBackground = ChatUtils.createRoundedBackground(
            this,
            0xFFF1F1F1,
            22
        );
        inputBackground.setStroke(ChatUtils.dpToPx(this, 1), 0xFFE8E8E8);
        inputField.setBackground(inputBackground);
        inputBar.addView(
            inputField,
            new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        );
        inputField.setSingleLine(false);
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputField.setOnEditorActionListener(
            new EditorActionListener(1, this)
        );
        reactionBar = ChatUtils.createCenteredRow(this);
        String[] reactionIcons = new String[] { "more", "pointsGift", "like", "heartFilled" };
        String[] reactionLabels = new String[] { "选择聊天", "互动表情", "点赞", "爱心" };
        Runnable[] reactionActions = new Runnable[] {
            new LiveDemoRunnable(this, 4),
            new LiveDemoRunnable(this, 5),
            new LiveDemoRunnable(this, 6),
            new LiveDemoRunnable(this, 7)
        };
        // The fourth button, "heartFilled", is pink and the others are dark green. Actions use
        // codes 4 to 7 in the same order as the icons and labels.
        for (int index = 0; index < 4; index++) {
            FrameLayout reaction = iconButton(
                reactionIcons[index],
                reactionLabels[index],
                index == 3 ? 0xFFFF637C : 0xFF075B45,
                reactionActions[index]
            );
            GradientDrawable reactionBackground = ChatUtils.createRoundedBackground(
                this,
                Color.WHITE,
                24
            );
            reactionBackground.setStroke(ChatUtils.dpToPx(this, 1), 0xFFE9E9E9);
            reaction.setBackground(
                new InsetDrawable(
                    reactionBackground,
                    ChatUtils.dpToPx(this, 2),
                    ChatUtils.dpToPx(this, 7),
                    ChatUtils.dpToPx(this, 2),
                    ChatUtils.dpToPx(this, 7)
                )
            );
            reactionBar.addView(
                reaction,
                new LinearLayout.LayoutParams(
                    ChatUtils.dpToPx(this, 36),
                    ChatUtils.dpToPx(this, 44)
                )
            );
        }
        inputBar.addView(reactionBar);
        sendButton = ChatUtils.createButton(
            this,
            "发送",
            new LiveDemoRunnable(this, 9)
        );
        Context buttonContext = sendButton.getContext();
        sendButton.setTextSize(13);
        sendButton.setMinHeight(ChatUtils.dpToPx(buttonContext, 44f));
        sendButton.setPadding(ChatUtils.dpToPx(buttonContext, 12f), 0, ChatUtils.dpToPx(buttonContext, 12f), 0);
        sendButton.setMaxLines(1);
        // The disabled state is listed before the empty catch-all set. Both ColorStateList and
        // StateListDrawable take the first matching entry, so reversing the order would make the
        // enabled look apply to a disabled button too.
        int[][] enabledStates = new int[][] { { -android.R.attr.state_enabled }, new int[0] };
        sendButton.setTextColor(new ColorStateList(enabledStates, new int[] { 0xFF97A39C, Color.WHITE }));
        GradientDrawable sendEnabled = ChatUtils.createRoundedBackground(buttonContext, 0xFF075B45, 10);
        GradientDrawable sendDisabled = ChatUtils.createRoundedBackground(buttonContext, 0xFFE6EBE6, 10);
        StateListDrawable sendStates = new StateListDrawable();
        sendStates.addState(new int[] { -android.R.attr.state_enabled }, sendDisabled);
        sendStates.addState(new int[0], sendEnabled);
        RippleDrawable sendRipple = new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), sendStates, null);
        sendButton.setBackground(
            new InsetDrawable(
                sendRipple,
                0,
                ChatUtils.dpToPx(buttonContext, 3f),
                0,
                ChatUtils.dpToPx(buttonContext, 3f)
            )
        );
        sendButton.setPadding(ChatUtils.dpToPx(buttonContext, 10f), 0, ChatUtils.dpToPx(buttonContext, 10f), 0);
        // Starts hidden, and enabled only in demo rooms. Real rooms keep it disabled until later
        // code enables it, and the text watcher added below is attached to the input field.
        sendButton.setVisibility(View.GONE);
        sendButton.setEnabled(demoMode);
        inputBar.addView(
            sendButton,
            new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(this, 58),
                ChatUtils.dpToPx(this, 44)
            )
        );
        inputField.addTextChangedListener(
            new LiveTextWatcher(this, 1)
        );
        rootLayout.addView(inputBar);

        // Empty until showGiftPanel fills it with a fresh picker.
        giftPanel = ChatUtils.createVerticalLayout(this);
        giftPanel.setVisibility(View.GONE);
        rootLayout.addView(giftPanel);

        quickPanel = ChatUtils.createVerticalLayout(this);
        // The 102dp gift row plus 14dp bottom padding equals the 116dp panel height that
        // layoutVideo reserves while this panel is visible.
        quickPanel.setPadding(
            ChatUtils.dpToPx(this, 13),
            0,
            ChatUtils.dpToPx(this, 13),
            ChatUtils.dpToPx(this, 14)
        );
        quickPanel.setVisibility(View.GONE);
        LinearLayout gifts = ChatUtils.createCenteredRow(this);
        gifts.setPadding(
            ChatUtils.dpToPx(this, 2),
            ChatUtils.dpToPx(this, 8),
            ChatUtils.dpToPx(this, 2),
            ChatUtils.dpToPx(this, 8)
        );
        gifts.setBackground(
            ChatUtils.createRoundedBackground(this, 0xFFEAF5EF, 12)
        );
        String[] labels = new String[] { "点赞", "爱心", "鼓掌", "鲜花", "星星" };
        String[] glyphs = new String[] { "👍", "💗", "👏", "🌹", "⭐" };
        for (int index = 0; index < 5; index++) {
            String glyph = glyphs[index];
            LinearLayout gift = ChatUtils.createVerticalLayout(this);
            gift.setGravity(Gravity.CENTER);
            gift.setContentDescription(labels[index] + "，免费");
            gift.setFocusable(true);
            TextView emoji = ChatUtils.createTextView(
                this,
                glyphs[index],
                30,
                0xFF172922
            );
            emoji.setGravity(Gravity.CENTER);
            gift.addView(
                emoji,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ChatUtils.dpToPx(this, 40)
                )
            );
            TextView label = ChatUtils.createTextView(
                this,
                labels[index],
                13,
                0xFF172922
            );
            label.setGravity(Gravity.CENTER);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            gift.addView(
                label,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ChatUtils.dpToPx(this, 22)
                )
            );
            TextView price = ChatUtils.createTextView(this, "免费", 10, Color.WHITE);
            price.setGravity(Gravity.CENTER);
            price.setBackground(
                ChatUtils.createRoundedBackground(this, 0xFF008957, 10)
            );
            gift.addView(
                price,
                new LinearLayout.LayoutParams(
                    ChatUtils.dpToPx(this, 33),
                    ChatUtils.dpToPx(this, 17)
                )
            );
            // Each free reaction passes its own glyph to ActionClickListener5 with code 23.
            gift.setOnClickListener(
                new ActionClickListener5(
                    this,
                    glyph,
                    23
                )
            );
            gifts.addView(
                gift,
                new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            );
        }
        quickPanel.addView(
            gifts,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 102)
            )
        );
        rootLayout.addView(
            quickPanel,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 116)
            )
        );
        inputField.setOnClickListener(
            new LiveDemoClickListener(this, 1)
        );

        rootLayout.addOnLayoutChangeListener(
            new LayoutChangeListener(4, this)
        );
        ChatUtils.setupSystemBars(this, rootLayout, true);
        rootLayout.setBackground(new StatusDrawable(this));
        Window window = getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        // Real rooms start disconnected: send is disabled, the play overlay is hidden and a
        // connecting status is shown until the detail loads.
        if (!demoMode) {
            updateHostInfo();
            sendButton.setEnabled(false);
            playOverlay.setVisibility(View.GONE);
            statusText.setText("正在连接直播间…");
        }
        if (demoMode) {
            // The demo liveInfo must exist before updateTitleInfo, which returns early on null,
            // and before updateHostInfo, which dereferences liveInfo in demo mode.
            liveInfo = ApiClient.jsonOf(
                    "title",
                    roomTitle,
                    "host",
                    roomId.equals("oil") ? "陈老师" : "林老师",
                    "announcement",
                    "本场为模拟行情与视频演示，不是实时直播。演示聊天仅在本页显示。",
                    "chatEnabled",
                    Boolean.TRUE,
                    "state",
                    "live"
                );
            updateTitleInfo();
            // An android.resource URI for this package skips loadVideo's https checks.
            loadVideo("android.resource://" + getPackageName() + "/2131492864");
            // Names match addDemoMessage's portrait table, and the host line contains the teacher
            // suffix, which marks it as the host.
            addDemoMessage("清风", "老师，画面很清楚，期待今天的分享。");
            addDemoMessage("海棠", "今天会讲夜盘的关键点吗？");
            addDemoMessage(roomId.equals("oil") ? "陈老师" : "林老师", "稍后我们一起看关键价位和风险。");
        }
    }

    @Override public final void onDestroy() {
        // Set first so that code checking destroyed sees it before any teardown below.
        destroyed = true;
        LivePlayerView player = webView;
        if (player != null) {
            player.release();
        }
        // Interrupts any ConversationLoader still running. Queued tasks are discarded rather than
        // run.
        executor.shutdownNow();
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (sentDialog != null) {
            sentDialog.dismiss();
        }
        // Drops uiTickTask, hideControlsTask and any other posted work, so nothing touches views
        // after teardown.
        mainHandler.removeCallbacksAndMessages(null);
        // A pending watch report still needs the client, so it is only closed when nothing was reported.
        if (!watchReported) {
            api.close();
        }
        // videoView is null in calendar mode.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        imageLoader.close();
        mediaPlayer = null;
        super.onDestroy();
    }

    /** Takes the provider's web player down, when it is shown, and shows the video views again. */
    public final void closeWebPlayer() {
        // compactHeader doubles as the flag that a web player is attached, so webView must be
        // non-null whenever compactHeader is true.
        if (!compactHeader) return;
        compactHeader = false;
        videoContainer.removeView(webView);
        webView.release();
        webView = null;
        videoView.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.VISIBLE);
        coverLayer.setVisibility(View.VISIBLE);
        playOverlay.setVisibility(View.VISIBLE);
        // Clearing compactHeader switches layoutVideo back to the 145dp chrome that includes the
        // control bar shown again above.
        relayout();
    }

    @Override public final void onPause() {
        // The report is sent only after playback has actually advanced. reportWatchProgress adds
        // its own once-only and login checks.
        if (
            videoView != null &&
            videoPrepared &&
            videoView.getCurrentPosition() > 0
        ) {
            reportWatchProgress();
        }
        resumed = false;
        paused = false;
        LivePlayerView player = webView;
        // Loading about:blank stops the page's media. The suspended flag tells onResume to reload
        // player.url.
        if (player != null && !player.released) {
            player.suspended = true;
            player.stopLoading();
            player.loadUrl("about:blank");
            player.onPause();
        }
        // Removes uiTickTask and everything else, and onResume posts uiTickTask again.
        mainHandler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Leaves the screen if the account changed while it was paused or if the activity is
        // finishing. Calendar mode has no videoView and skips this check and the rest.
        if (videoView != null && !isSessionValid(loginCookie)) {
            finish();
            return;
        }
        if (videoView != null) {
            LivePlayerView player = webView;
            if (player != null && !player.released && player.suspended) {
                player.suspended = false;
                player.onResume();
                player.loadUrl(player.url);
            }
            mainHandler.post(uiTickTask);
            if (!demoMode) {
                loadLiveDetail();
            }
        }
    }

    /**
     * Rebuilds both tabs from scratch on each call. Index 0 is chat and index 1 is the
     * announcement. A tab is selected when its kind matches the argument, so updateTabs(true)
     * highlights index 1 and shows announcementView.
     */
    public final void updateTabs(boolean showAnnouncement) {
        tabsLayout.removeAllViews();
        for (int index = 0; index < 2; index++) {
            boolean announcementTab = index == 1;
            boolean selected = announcementTab == showAnnouncement;
            LinearLayout tab = ChatUtils.createVerticalLayout(this);
            TextView tabLabel = ChatUtils.createButton(
                this,
                index == 0 ? "互动聊天" : "直播公告",
                new DeferredAction3(this, announcementTab, 1)
            );
            tabLabel.setMinHeight(0);
            tabLabel.setPadding(0, 0, 0, 0);
            tabLabel.setTextColor(selected ? 0xFF075B45 : 0xFF7B827E);
            tabLabel.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.addView(
                tabLabel,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ChatUtils.dpToPx(this, 38)
                )
            );
            View indicator = new View(this);
            indicator.setBackgroundColor(selected ? 0xFF075B45 : 0xFFE7E6E1);
            ViewGroup.MarginLayoutParams indicatorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ChatUtils.dpToPx(this, 2)
            );
            indicatorParams.setMargins(ChatUtils.dpToPx(this, 60), 0, ChatUtils.dpToPx(this, 60), 0);
            tab.addView(indicator, indicatorParams);
            tabsLayout.addView(
                tab,
                new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            );
        }
        messageList.setVisibility(showAnnouncement ? View.GONE : View.VISIBLE);
        announcementView.setVisibility(!showAnnouncement ? View.GONE : View.VISIBLE);
    }

    public final void sendMessage() {
        String text = ChatUtils.textOf(inputField);
        // Ignores empty text, a send already in flight, and a disabled button. A changed login
        // closes the screen instead of sending.
        if (!text.isEmpty() && !sending && sendButton.isEnabled()) {
            if (!isLoggedIn()) {
                finish();
                return;
            }
            if (demoMode) {
                // The demo viewer is created once and reused, so demo messages appear as "体验用户 ·
                // 演示" with the id "demo-viewer". They are added locally only and never reach the
                // server.
                if (demoViewer == null) {
                    demoViewer = ApiClient.jsonOf("name", "体验用户", "id", "demo-viewer");
                }
                addMessage(demoViewer.optString("name", "我") + " · 演示", text,
                        ApiClient.optStringOrEmpty("image", demoViewer), demoViewer.optString("id"), 0);
                inputField.setText("");
                chatScroll.post(new LiveDemoRunnable(this, 11));
                ChatUtils.showToast(this, "演示消息仅在本页显示");
                return;
            }
            // Reuse the client id when the same text is retried so the server can deduplicate it.
            if (!text.equals(lastClientText)) {
                lastClientText = text;
                clientId = UUID.randomUUID().toString();
            }
            // Send and input stay disabled while the POST runs, and the result goes to
            // LiveDemoCallback with code 2.
            sending = true;
            sendButton.setEnabled(false);
            inputField.setEnabled(false);
            String path = ChatUtils.concat(new StringBuilder("/chat/live/"), roomId, "/messages");
            JSONObject body = ApiClient.jsonOf("body", text, "clientId", clientId);
            api.post("POST", path, body, new LiveDemoCallback(this, 2));
        }
    }

    public final void loadVideo(String value) {
        // A repeat of the current address or an empty one is ignored. This is why togglePlayback
        // clears videoUrl before reloading.
        if (value.equals(videoUrl) || value.isEmpty()) {
            return;
        }
        if (
            !value.startsWith("android.resource://" + getPackageName() + "/")
        ) {
            try {
                URI videoUri = new URI(value);
                if (
                    !"https".equalsIgnoreCase(videoUri.getScheme()) ||
                    videoUri.getHost() == null ||
                    videoUri.getRawUserInfo() != null
                ) {
                    statusText.setText("播放地址无效，请联系管理员");
                    return;
                }
            } catch (Exception ignored) {
                statusText.setText("播放地址无效，请联系管理员");
                return;
            }
        }
        // State is reset before the new source is set: prepared is cleared, the 16:9 ratio is
        // restored and the layout refreshed, and the cover is shown again. The listeners are
        // attached before setVideoURI so that they catch this source's events.
        videoUrl = value;
        videoPrepared = false;
        aspectRatio = 16f / 9f;
        relayout();
        coverLayer.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(
            new VideoPreparedListener2(this, 1)
        );
        videoView.setOnErrorListener(
            new PlaybackErrorListener(0, this)
        );
        videoView.setOnCompletionListener(
            new CompletionListener(0, this)
        );
        videoView.setVideoURI(Uri.parse(value));
    }

    public final void showShareDialog() {
        // The first checks refuse an unconnected room, a dialog that is already open, and a
        // changed account.
        if (roomId.isEmpty()) {
            ChatUtils.showToast(this, "直播间尚未连接");
            return;
        }
        ForwardDialog current = shareDialog;
        if (current != null && current.isShowing()) {
            return;
        }
        String cookie = ApiClient.currentCookie();
        if (!Objects.equals(loginCookie, cookie)) {
            ChatUtils.showToast(this, "登录账号已变化，请重新进入直播间");
            return;
        }
        // Line breaks in the title become spaces so the title stays on the first line. For
        // example, the demo gold room with the title "A\nB" gives "A B", a newline, and then
        // origin + "/live/demo/#room=gold".
        String shareText = new StringBuilder().append(roomTitle.replace('\n', ' ').replace('\r', ' ')).append("\n")
                .append(ApiClient.origin()).append(demoMode ? "/live/demo/#room=" : "/#live=")
                .append(roomId).toString();
        // Created fresh for each dialog and shared through SessionCookieTask. Retries within one
        // dialog therefore reuse per-conversation client ids and skip conversations already sent.
        HashMap clientIds = new HashMap<>();
        HashSet sentIds = new HashSet<>();
        ForwardDialog dialog = new ForwardDialog(this, conversationCursor, new ArrayList<>(shareConversations), shareText,
                new SessionCookieTask(this, shareText, cookie, clientIds, sentIds, 0));
        shareDialog = dialog;
        dialog.show();
        dialog.showLoading();
        if (!conversationCursor.isEmpty()) {
            String query = dialog.prefsKey;
            // A one-element array gives ConversationLoader and JsonResponseHandler a shared,
            // mutable flag for the same load.
            boolean[] cancelled = {false};
            executor.execute(new ConversationLoader(this, query, dialog, cookie, cancelled));
            dialog.showLoading();
            api.get("/chat/conversations", new JsonResponseHandler(this, dialog, cookie, cancelled));
            return;
        }
        dialog.showLoading();
        api.get("/chat/me", new GenericCallback(this, dialog, cookie, 3));
    }

    /** Sends the share text to the conversations one after another, then shows a summary dialog. */
    public final void sendToConversations(ArrayList targets, int index, String text, String cookie,
            HashMap clientIds, HashSet sentIds, ActionConsumer3 onDone) {
        // A changed account stops the chain with a message, and no further posts go out.
        if (!isSessionValid(cookie)) {
            onDone.accept("登录账号已变化，请重新分享");
            return;
        }
        // Past the last target, onDone gets null. The summary dialog is built only if the session
        // is still valid and the activity is not finishing.
        if (index >= targets.size()) {
            onDone.accept(null);
            if (isSessionValid(cookie) && !isFinishing()) {
                Dialog previous = sentDialog;
                if (previous != null) {
                    previous.dismiss();
                }
                JSONObject info = liveInfo;
                // The count is the full target list, including conversations that were skipped
                // because an earlier attempt had already sent to them.
                int count = targets.size();
                UiTask forwardAgain = new UiTask(this, cookie, 5);
                Dialog dialog = new Dialog(this);
                ImageLoader cardLoader = new ImageLoader();
                LinearLayout content = ChatUtils.createVerticalLayout(this);
                int padding = ChatUtils.dpToPx(this, 20f);
                content.setPadding(padding, padding, padding, padding);
                content.setGravity(Gravity.CENTER_HORIZONTAL);
                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xFFE0F4EB, 0xFFFFFFFF, 0xFFFDFDFB });
                background.setCornerRadius(ChatUtils.dpToPx(this, 22f));
                content.setBackground(background);
                FrameLayout closeRow = new FrameLayout(this);
                TextView close = ChatUtils.createButton(this, "×", new TaskDispatcher(11, dialog));
                close.setTextSize(27f);
                close.setTextColor(0xFF568C7D);
                close.setContentDescription("关闭发送成功提示");
                closeRow.addView(close, new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 44f),
                        ChatUtils.dpToPx(this, 40f), Gravity.END));
                content.addView(closeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ChatUtils.dpToPx(this, 38f)));
                TextView check = ChatUtils.createTextView(this, "✓", 34, Color.WHITE);
                check.setGravity(Gravity.CENTER);
                check.setBackground(ChatUtils.createRoundedBackground(this, 0xFF009B69, 32));
                content.addView(check, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 56f),
                        ChatUtils.dpToPx(this, 56f)));
                TextView heading = ChatUtils.createTextView(this, "已发送", 22, 0xFF172922);
                heading.setGravity(Gravity.CENTER);
                heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                heading.setPadding(0, ChatUtils.dpToPx(this, 13f), 0, ChatUtils.dpToPx(this, 7f));
                content.addView(heading);
                TextView summary = ChatUtils.createTextView(this, "直播间已分享给 " + count + " 个聊天", 13, 0xFF7B827E);
                summary.setGravity(Gravity.CENTER);
                content.addView(summary);
                // The card uses its own ImageLoader, which is handed to DismissCloser when the
                // dialog is dismissed.
                LiveRoomCard card = new LiveRoomCard(this, text, cardLoader, false);
                card.bindData(info);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = ChatUtils.dpToPx(this, 22f);
                cardParams.bottomMargin = ChatUtils.dpToPx(this, 24f);
                content.addView(card, cardParams);
                LinearLayout actions = ChatUtils.createCenteredRow(this);
                TextView again = ChatUtils.createButton(this, "继续转发", new UiTask(dialog, forwardAgain, 6));
                again.setTextSize(14f);
                again.setBackground(ChatUtils.createRoundedBackground(this, 0xFFEDF7F2, 24));
                TextView back = ChatUtils.createButton(this, "返回直播", new TaskDispatcher(11, dialog));
                back.setTextSize(14f);
                back.setTextColor(Color.WHITE);
                back.setBackground(ChatUtils.createRoundedBackground(this, 0xFF075B45, 24));
                LinearLayout.LayoutParams againParams = new LinearLayout.LayoutParams(0,
                        ChatUtils.dpToPx(this, 46f), 1f);
                againParams.rightMargin = ChatUtils.dpToPx(this, 12f);
                actions.addView(again, againParams);
                actions.addView(back, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 46f), 1f));
                content.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ScrollView scroll = new ScrollView(this);
                scroll.setFillViewport(false);
                scroll.addView(content);
                dialog.setContentView(scroll);
                dialog.setOnDismissListener(new DismissCloser(cardLoader, 1));
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    // The width is min(360dp, screen width - 40dp). For example, at 3 px per dp on
                    // a 1080 px screen this is min(1080, 960) = 960 px.
                    window.setLayout(Math.min(ChatUtils.dpToPx(this, 360f),
                            getResources().getDisplayMetrics().widthPixels - ChatUtils.dpToPx(this, 40f)),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.dimAmount = 0.45f;
                    window.setAttributes(attributes);
                }
                // Stored so that a later summary, or onDestroy, can dismiss this one.
                sentDialog = dialog;
            }
            return;
        }
        String conversationId = ((JSONObject) targets.get(index)).optString("id");
        if (sentIds.contains(conversationId)) {
            sendToConversations(targets, index + 1, text, cookie, clientIds, sentIds, onDone);
            return;
        }
        // computeIfAbsent keeps one client id per conversation, so a retried post to the same
        // conversation carries the same id.
        Object[] fields = {"body", text, "clientId", (String) clientIds.computeIfAbsent(conversationId, new IdGenerator(0))};
        // The id is URI-encoded so that its characters cannot change the path.
        String path = "/chat/conversations/" + Uri.encode(conversationId) + "/messages";
        JSONObject body = ApiClient.jsonOf(fields);
        ShareResultHandler handler = new ShareResultHandler(this, onDone, sentIds, conversationId, targets, index, text,
                cookie, clientIds);
        api.post("POST", path, body, handler);
    }

    /**
     * Unlike isLoggedIn, this also fails once the activity is finishing or destroyed, and it
     * has no demo exemption.
     */
    public final boolean isSessionValid(String cookie) {
        return !isDestroyed() && !isFinishing()
                && Objects.equals(cookie, ApiClient.currentCookie());
    }

    public final void showGiftPanel() {
        // Closes the quick panel and the keyboard, then rebuilds the picker with the saved
        // giftQuery on every call.
        quickPanel.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        giftPanel.removeAllViews();
        giftPanel.addView(
            new EmojiPickerView(this, giftQuery, new ItemFilter(0, this), new LiveDemoRunnable(this, 12), true),
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(ChatUtils.dpToPx(this, 240),
                        Math.max(ChatUtils.dpToPx(this, 132), rootLayout.getHeight() / 3))
            )
        );
        giftPanel.setVisibility(View.VISIBLE);
    }

    public final void addDemoMessage(String name, String text) {
        int portrait = 0;
        // Portraits are chosen only in demo rooms. Names containing the teacher suffix get the
        // room's host portrait, and unknown names get 0, which sends addMessage to loadPortrait
        // with an empty url and id.
        if (demoMode) {
            if (name.contains("老师")) {
                portrait = roomId.equals("oil") ? R.drawable.portrait_2 : R.drawable.portrait_4;
            } else if (name.equals("清风")) {
                portrait = R.drawable.portrait_3;
            } else if (name.equals("海棠")) {
                portrait = R.drawable.portrait_5;
            } else if (name.equals("远山")) {
                portrait = R.drawable.portrait_6;
            }
        }
        addMessage(name, text, "", "", portrait);
    }

    /**
     * Builds one row: a 32dp avatar frame with a person icon beneath the circular image, then a
     * name row and a bubble. The row is appended to messageList without scrolling; callers post
     * the scroll themselves.
     */
    public final void addMessage(String name, String text, String avatarUrl, String userId, int portrait) {
        LinearLayout row = ChatUtils.createCenteredRow(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, ChatUtils.dpToPx(this, 12), ChatUtils.dpToPx(this, 8), 0);
        FrameLayout avatarFrame = new FrameLayout(this);
        avatarFrame.setContentDescription(name + "的头像");
        avatarFrame.setBackground(ChatUtils.createRoundedBackground(this, 0xFFE6ECE5, 18));
        avatarFrame.addView(
            new IconView2(this, "person", 0xFF81978A),
            new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 22), ChatUtils.dpToPx(this, 22), Gravity.CENTER)
        );
        ImageView avatar = new CircleImageView(this, true);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarFrame.addView(
            avatar,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        if (portrait != 0) {
            avatar.setImageResource(portrait);
        } else {
            imageLoader.loadPortrait(avatar, avatarUrl, userId);
        }
        row.addView(avatarFrame, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 32), ChatUtils.dpToPx(this, 32)));
        LinearLayout bubbleColumn = ChatUtils.createVerticalLayout(this);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        columnParams.leftMargin = ChatUtils.dpToPx(this, 8);
        row.addView(bubbleColumn, columnParams);
        TextView nameView = ChatUtils.createTextView(this, name, 12, 0xFF7B827E);
        nameView.setPadding(0, 0, 0, ChatUtils.dpToPx(this, 4));
        LinearLayout nameRow = ChatUtils.createCenteredRow(this);
        nameRow.addView(nameView);
        boolean fromHost = false;
        // Demo rooms treat any name containing the teacher suffix as the host. Real rooms need a
        // non-empty userId equal to liveInfo's hostUserId.
        if (demoMode) {
            fromHost = name.contains("老师");
        } else if (liveInfo != null && !userId.isEmpty() && userId.equals(liveInfo.optString("hostUserId"))) {
            fromHost = true;
        }
        if (fromHost) {
            TextView badge = chipView(demoMode ? "金牌讲师" : "讲师", 10, 0xFF79501D, 0xFFFFDDB0);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ChatUtils.dpToPx(this, 17)
            );
            badgeParams.leftMargin = ChatUtils.dpToPx(this, 7);
            nameRow.addView(badge, badgeParams);
        } else if (demoMode && portrait != 0) {
            TextView badge = chipView(name.equals("清风") ? "LV3" : "LV2", 10, 0xFF008750, 0xFFD9F1E5);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ChatUtils.dpToPx(this, 17)
            );
            badgeParams.leftMargin = ChatUtils.dpToPx(this, 6);
            nameRow.addView(badge, badgeParams);
        }
        bubbleColumn.addView(nameRow);
        TextView bubble = ChatUtils.createTextView(this, text, 14, 0xFF172922);
        bubble.setPadding(
            ChatUtils.dpToPx(this, 9),
            ChatUtils.dpToPx(this, 5),
            ChatUtils.dpToPx(this, 9),
            ChatUtils.dpToPx(this, 5)
        );
        GradientDrawable bubbleBackground = ChatUtils.createRoundedBackground(this, fromHost ? 0xFFD9F1E5 : 0xFFFAFAFA, 18);
        bubbleBackground.setStroke(ChatUtils.dpToPx(this, 1), fromHost ? 0xFFD9F1E5 : 0xFFE8E8E8);
        bubble.setBackground(bubbleBackground);
        // Emoji spans are applied after the text and background are set, so they act on the final
        // text.
        EmojiRenderer.applyEmojiSpans(bubble);
        bubbleColumn.addView(
            bubble,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        messageList.addView(row);
    }

    public final void togglePlayback() {
        String message;
        if (videoUrl.isEmpty()) {
            message = "尚未配置可播放的视频地址";
        } else {
            // When prepared, the tap toggles play and pause. The overlay and the button glyph are
            // read back from isPlaying after the call.
            if (videoPrepared) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                playOverlay.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
                playButton.setText(videoView.isPlaying() ? "Ⅱ" : "▶");
                return;
            }
            // Not prepared yet: reload the same address and start once it is ready.
            paused = true;
            String pendingUrl = videoUrl;
            // Clearing videoUrl is what lets loadVideo accept the same address again, since it
            // returns early for a value equal to videoUrl.
            videoUrl = "";
            loadVideo(pendingUrl);
            message = "正在准备视频…";
        }
        ChatUtils.showToast(this, message);
    }

    /**
     * Returns true only when the login is unchanged and this dialog is still the current share
     * dialog and showing. A changed login also dismisses a showing dialog. A dialog replaced by a
     * newer one gets false without being touched.
     */
    public final boolean isShareSessionCurrent(ForwardDialog dialog, String cookie) {
        if (!isSessionValid(cookie)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                return false;
            }
        } else if (dialog == shareDialog && dialog.isShowing()) {
            return true;
        }
        return false;
    }
}

/*
 * Builds a vertical card that invites the viewer to a live stream from a two-line title string.
 * The first line is the shown title and the second is a link that parseRoomLink checks. When the
 * link resolves to a "room=" key, the card is a fixed demo room: it shows a chart layer, a
 * built-in portrait, and host text picked by whether the key ends in "oil". Otherwise it shows a
 * default hero image and can be filled later by bindData, which sets title, status, host, cover
 * and avatar from a JSON object. The actionBar flag adds a play button and an invite row below the
 * header.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.R;

import org.json.JSONObject;

public final class LiveRoomCard extends LinearLayout {
    public static final int VIEW_TYPE = 0;

    public final CircleImageView avatar;
    public final TextView hostLabel;

    public final TextView inviteLabel;
    /**
     * True only when parseRoomLink returned a "room=" key. It is fixed at construction and turns
     * bindData into a no-op.
     */
    public final boolean isRoom;

    public final TextView statusLabel;
    public final ImageView cover;
    /**
     * Kept only so bindData can fetch the remote cover and avatar.
     */
    public final ImageLoader imageLoader;
    public final TextView titleView;

    public LiveRoomCard(final Context context, final String title, final ImageLoader imageLoader, final boolean actionBar) {
        super(context);
        this.imageLoader = imageLoader;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackground(ChatUtils.createRoundedBackground(context, 0xFFFFFFFF, 10));
        this.setClipToOutline(true);
        // parseRoomLink returns "" for anything it does not recognise, so this is never null. A
        // "live=" key leaves isRoom false.
        final String roomLink = LiveRoomCard.parseRoomLink(title);
        this.isRoom = roomLink.startsWith("room=");

        // The header stacks its children in the order they are added, so each later view draws
        // over the ones before it.
        final EndAlignedLayout header = new EndAlignedLayout(this, context, 1);
        header.setBackground(ChatUtils.createRoundedBackground(context, -16569309, 10));
        header.setClipToOutline(true);
        // Added first, so the cover, shade, text and play button all sit on top of the chart.
        if (this.isRoom) {
            header.addView(new CandleChartView(context, false), new FrameLayout.LayoutParams(-1, -1));
        }
        this.cover = new ImageView(context);
        this.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (!this.isRoom) {
            this.cover.setImageResource(R.drawable.live_hero);
        }
        header.addView(this.cover, new FrameLayout.LayoutParams(-1, -1));

        final View shade = new View(context);
        // Sits above the cover and below the text column, so it tints whatever image the cover
        // shows.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { -184341469, -805098461, 268643363 }));
        header.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        this.avatar = new CircleImageView(context, false, 8);
        this.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 8 is View.GONE. The avatar stays hidden until a built-in portrait or a bound avatar URL
        // gives it an image.
        this.avatar.setVisibility(8);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.dp(70), this.dp(85), Gravity.END | Gravity.BOTTOM);
        lp.rightMargin = this.dp(8);
        header.addView(this.avatar, lp);

        final LinearLayout textColumn = ChatUtils.createVerticalLayout(context);
        textColumn.setPadding(this.dp(12), this.dp(9), this.dp(10), this.dp(8));
        this.statusLabel = this.label(10, -1, this.isRoom ? "● 直播演示" : "直播间");
        this.statusLabel.setPadding(this.dp(7), this.dp(2), this.dp(7), this.dp(2));
        this.statusLabel.setBackground(ChatUtils.createRoundedBackground(context, this.isRoom ? -3194568 : -16749232, 12));
        textColumn.addView(this.statusLabel, new LinearLayout.LayoutParams(-2, -2));

        this.titleView = this.label(16, -1, title.split("\n", 2)[0].trim());
        this.titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        this.titleView.setPadding(0, this.dp(7), 0, 0);
        textColumn.addView(this.titleView, new LinearLayout.LayoutParams(-1, -2));

        final TextView subtitle = this.label(10, -3612971, "策略分析 · 关键点位 · 实时互动");
        subtitle.setPadding(0, this.dp(5), this.dp(54), 0);
        textColumn.addView(subtitle);
        // A zero-height spacer with weight 1 takes the spare height, pushing hostLabel to the
        // bottom of the column.
        textColumn.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1.0F));
        this.hostLabel = this.label(10, -1904920, this.isRoom ? (roomLink.endsWith("oil") ? "陈老师 · 交流分享" : "林老师 · 交流分享") : "期聊 · 直播分享");
        textColumn.addView(this.hostLabel, new LinearLayout.LayoutParams(-1, -2));
        header.addView(textColumn, new FrameLayout.LayoutParams(-1, -1));

        if (this.isRoom) {
            // Uses the same "oil" test as hostLabel, so the portrait and host text always match.
            this.avatar.setImageResource(roomLink.endsWith("oil") ? R.drawable.portrait_2 : R.drawable.portrait_4);
            this.avatar.setVisibility(0);
        }
        if (actionBar) {
            final TextView playButton = this.label(19, -1, "▶");
            // 17 is Gravity.CENTER, which centres the triangle inside the 38dp background.
            playButton.setGravity(17);
            final GradientDrawable playBackground = ChatUtils.createRoundedBackground(context, -2013061864, 30);
            playBackground.setStroke(this.dp(1), -1906203);
            playButton.setBackground(playBackground);
            final FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(this.dp(38), this.dp(38), Gravity.CENTER);
            playParams.topMargin = this.dp(17);
            header.addView(playButton, playParams);
        }
        this.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // Created even without actionBar so bindData can always set its text. It is attached to
        // the card only inside the actionBar branch.
        this.inviteLabel = this.label(13, -15259358, "邀请你观看直播：" + title.split("\n", 2)[0].trim());
        this.inviteLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (actionBar) {
            final LinearLayout actionRow = ChatUtils.createCenteredRow(context);
            actionRow.setPadding(this.dp(11), this.dp(9), this.dp(10), this.dp(9));
            final LinearLayout actionColumn = ChatUtils.createVerticalLayout(context);
            actionColumn.addView(this.inviteLabel);
            final TextView actionHint = this.label(11, -8682882, "点击进入直播间");
            actionHint.setPadding(0, this.dp(5), 0, 0);
            actionRow.addView(actionColumn, ChatUtils.addWithParams(1.0F, 0, -2, actionColumn, actionHint));
            actionRow.addView(this.label(23, -8682882, "›"), new LinearLayout.LayoutParams(this.dp(16), -2));
            this.addView(actionRow);
        }
        // Built from the constructor title only; bindData does not update it, even when it changes
        // the visible title.
        this.setContentDescription("邀请你观看直播：" + title.split("\n", 2)[0].trim() + "，点击进入直播间");
    }

    /**
     * Accepts exactly two lines with a non-blank first line. Splitting with limit -1 keeps empty
     * trailing parts, so "T\n" yields two parts with an empty link and is rejected further down.
     * "T\na\nb" yields three parts and is rejected at once. The second line is not trimmed. It
     * must exactly equal one of two demo URLs under ApiClient.origin(), giving "room=gold" or
     * "room=oil". Or it must start with origin + "/#live=", in which case origin + "/#live=abc"
     * becomes "live=abc" and is kept only if LiveDemoActivity.isValidFragment accepts it. Every
     * other input gives "".
     */
    public static String parseRoomLink(final String roomLink) {
        if (roomLink == null) {
            return "";
        }
        final String[] parts = roomLink.split("\n", -1);
        if (parts.length != 2 || parts[0].trim().isEmpty()) {
            return "";
        }
        if ((ApiClient.origin() + "/live/demo/#room=gold").equals(parts[1])) {
            return "room=gold";
        }
        if ((ApiClient.origin() + "/live/demo/#room=oil").equals(parts[1])) {
            return "room=oil";
        }
        if (parts[1].startsWith(ApiClient.origin() + "/#live=")) {
            final String liveKey = "live=" + parts[1].substring((ApiClient.origin() + "/#live=").length());
            return LiveDemoActivity.isValidFragment(liveKey) ? liveKey : "";
        }
        return "";
    }

    public final int dp(final int value) {
        return ChatUtils.dpToPx(this.getContext(), value);
    }

    /**
     * Every label is limited to one line and truncated with a trailing ellipsis, so long titles
     * and host names are cut rather than wrapped.
     */
    public final TextView label(final int sizeSp, final int color, final String text) {
        final TextView view = ChatUtils.createTextView(this.getContext(), text, sizeSp, color);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Does nothing for null data or demo rooms, so demo cards keep their built-in content. An
     * empty title, host or avatar leaves the constructor's text or visibility in place.
     */
    public final void bindData(final JSONObject liveRoomData) {
        if (liveRoomData == null || this.isRoom) {
            return;
        }
        final String title = ApiClient.optStringOrEmpty("title", liveRoomData);
        if (!title.isEmpty()) {
            this.titleView.setText(title);
            this.inviteLabel.setText("\u9080\u8bf7\u4f60\u89c2\u770b\u76f4\u64ad\uff1a" + title);
        }

        // optString gives "" for a missing state. That falls through every comparison to the final
        // default text and the non-live background.
        final String state = liveRoomData.optString("state");
        this.statusLabel.setText(state.equals("live") ? "\u25cf \u76f4\u64ad\u4e2d" : state.equals("scheduled") ? "\u5f85\u5f00\u64ad" : state.equals("ended") ? "\u5df2\u7ed3\u675f" : "\u76f4\u64ad\u95f4");
        this.statusLabel.setBackground(ChatUtils.createRoundedBackground(this.getContext(), state.equals("live") ? -2605771 : -16749232, 12));

        final String host = ApiClient.optStringOrEmpty("host", liveRoomData);
        if (!host.isEmpty()) {
            this.hostLabel.setText(host + " \u00b7 \u4ea4\u6d41\u5206\u4eab");
        }

        final String coverUrl = ApiClient.optStringOrEmpty("cover", liveRoomData);
        // Only https URLs are loaded. Any other value leaves the default hero image in the cover.
        if (coverUrl.startsWith("https://")) {
            this.imageLoader.loadIntoView(this.cover, coverUrl, 1280, true);
        }

        final String avatarUrl = ApiClient.optStringOrEmpty("avatar", liveRoomData);
        if (!avatarUrl.isEmpty()) {
            // An absent hostUserId is passed to the loader as "".
            final String userId = liveRoomData.optString("hostUserId");
            this.imageLoader.loadImage(this.avatar, avatarUrl, userId, 256);
            this.avatar.setVisibility(0);
        }
    }
}

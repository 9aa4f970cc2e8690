/*
 * Builds the screen shown after a call ends, entirely in code, as a vertical stack. The stack
 * holds a fixed-height header with a back arrow, a scrolling centre (avatar, title, the ended
 * banner, a duration or not-connected box, a status line) and two bottom buttons. The video flag
 * switches every colour between a light palette and a dark green one, and connected decides
 * whether a duration is shown. The back runnable is wired to both the header arrow and the bottom
 * back button, with different codes, and callAgain drives the call-again button. The avatar image,
 * title and call-again button are kept as public fields.
 */
package app.chat;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.CallActivity;

public final class CallScreenView extends LinearLayout {
    public final TextView callAgainButton;
    public final CircleImageView avatarView;
    public final TextView titleText;

    public CallScreenView(CallActivity activity, boolean video, String title, boolean connected, long durationSecs, String message, CallActionRunnable callAgain, CallActionRunnable back) {
        super(activity);
        // Video calls use dark text on a light background, while voice calls use white and pale
        // green text on dark green.
        int primaryText = video ? 0xFF073C30 : 0xFFFFFFFF;
        int secondaryText = video ? 0xFF858F88 : 0xFFA4D3BF;
        setOrientation(VERTICAL);
        setPadding(dp(26), dp(12), dp(26), dp(24));
        GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        background.setColors(video ? new int[]{0xFFE8F0DF, 0xFFFFFEF7} : new int[]{0xFF177C62, 0xFF003B31});
        // The radial centre sits horizontally centred, 28% down from the top.
        background.setGradientCenter(0.5f, 0.28f);
        // The radius goes through dp(), which multiplies by screen density and rounds, so at
        // density 2.0 it is 780 px and at 2.75 it is 1072.5, rounded to 1073 px.
        background.setGradientRadius(dp(390));
        setBackground(background);

        // ── Header ──
        final FrameLayout header = new FrameLayout(activity);
        TextView headerTitle = createTextView(20, primaryText, video ? "视频通话" : "语音通话");
        headerTitle.setGravity(Gravity.CENTER);
        // The title spans the whole header so it is centred on the full width, and the 44dp back
        // arrow is laid over its start edge.
        header.addView(headerTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView headerBack = createTextView(36, primaryText, "‹");
        headerBack.setGravity(Gravity.CENTER);
        headerBack.setContentDescription("返回聊天");
        headerBack.setOnClickListener(new RunnableClickListener(back, 0));
        header.addView(headerBack, new FrameLayout.LayoutParams(dp(44), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        // ── Content ──
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the content to the scroll view's height when it is shorter, which
        // lets the CENTER gravity centre it vertically.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, dp(20), 0, dp(24));

        // Avatar
        FrameLayout avatarWrap = new FrameLayout(activity);
        // A placeholder icon fills the avatar frame first, and the circle image view is stacked
        // above it at the same size, so the icon shows wherever the image draws nothing.
        IconView2 avatarIcon = new IconView2(activity, "user", secondaryText);
        avatarIcon.setPadding(dp(38), dp(38), dp(38), dp(38));
        avatarIcon.setBackground(createRoundedBackground(video ? 0xFFDCE9DC : 0xFF296B58, 80));
        avatarWrap.addView(avatarIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        avatarView = new CircleImageView(activity, true);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarWrap.addView(avatarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (video) {
            IconView2 videoBadge = new IconView2(activity, "video", 0xFFFFFFFF);
            videoBadge.setPadding(dp(9), dp(9), dp(9), dp(9));
            videoBadge.setBackground(createRoundedBackground(0xFF7DA58B, 30));
            // The 42dp badge is pinned to the bottom-end corner of the 136dp avatar frame.
            avatarWrap.addView(videoBadge, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.BOTTOM));
        }

        content.addView(avatarWrap, new LinearLayout.LayoutParams(dp(136), dp(136)));

        // Title
        titleText = createTextView(25, primaryText, title);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, dp(16), 0, dp(22));
        content.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // "通话已结束"
        TextView ended = createTextView(28, primaryText, "通话已结束");
        ended.setTypeface(null, Typeface.BOLD);
        ended.setGravity(Gravity.CENTER);
        content.addView(ended, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Duration box
        LinearLayout highlight = new LinearLayout(activity);
        highlight.setOrientation(VERTICAL);
        highlight.setGravity(Gravity.CENTER);
        highlight.setPadding(dp(24), dp(14), dp(24), dp(14));
        highlight.setBackground(createRoundedBackground(video ? 0x337EAB79 : 0x302BC495, 18));

        // When the call was not connected the label is the box's only line, so it uses the larger
        // 19 size instead of 14.
        TextView label = createTextView(connected ? 14 : 19, secondaryText, connected ? "通话时长" : "未接通");
        label.setGravity(Gravity.CENTER);
        highlight.addView(label);

        if (connected) {
            // Negative durations are clamped to 0 before formatting.
            TextView duration = createTextView(34, primaryText, ChatUtils.formatDuration(Math.max(0, durationSecs)));
            duration.setTypeface(null, Typeface.BOLD);
            duration.setGravity(Gravity.CENTER);
            highlight.addView(duration);
        }

        LinearLayout.LayoutParams highlightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        highlightParams.topMargin = dp(24);
        content.addView(highlight, highlightParams);

        // Status message
        String displayMessage = connected
                ? ("通话已结束".equals(message) ? "" : message)
                : ("通话已结束".equals(message) ? "本次通话未建立连接" : message);
        // displayMessage is computed just above. If connected, a message equal to the ended-banner
        // text is blanked so it is not shown twice. If not connected, that same text is replaced
        // with the no-connection sentence. Any other message appears unchanged, for example "对方忙"
        // in both cases.
        TextView messageText = createTextView(14, secondaryText, displayMessage);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(0, dp(12), 0, 0);
        content.addView(messageText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        scroll.addView(content);
        // A height of 0 with weight 1 gives the scroll area all height left between the 48dp
        // header and the two 52dp buttons.
        addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // ── Action buttons ──
        callAgainButton = createTextView(19, video ? 0xFFFFFFFF : 0xFF004B3C, "再次呼叫");
        callAgainButton.setTypeface(null, Typeface.BOLD);
        callAgainButton.setGravity(Gravity.CENTER);
        callAgainButton.setBackground(createRoundedBackground(video ? 0xFF155D48 : 0xFFD4FFE3, 12));
        callAgainButton.setOnClickListener(new ActionClickListener3(0, callAgain));
        addView(callAgainButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

        TextView backButton = createTextView(18, primaryText, "返回聊天");
        backButton.setGravity(Gravity.CENTER);
        // Colour 0 is a fully transparent ARGB fill, so the 1dp stroke turns this into an outlined
        // button.
        GradientDrawable backBg = createRoundedBackground(0, 12);
        backBg.setStroke(dp(1), video ? 0xFF155D48 : 0xFF8BE8C1);
        backButton.setBackground(backBg);
        backButton.setOnClickListener(new RunnableClickListener(back, 1));
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        backButtonParams.topMargin = dp(12);
        addView(backButton, backButtonParams);
    }

    // ── Helpers ──

    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * setTextSize with a plain number is read as scaled pixels (sp), so the sizes passed here
     * follow the user's font scale.
     */
    public final TextView createTextView(int size, int color, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        // The fill comes from ChatUtils.solidDrawable, and the radius is converted from dp to
        // pixels here.
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }
}

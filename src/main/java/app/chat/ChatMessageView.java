/*
 * A LinearLayout that plays one of three roles, fixed by the constructor used and kept in mode.
 * Mode 0 hosts a WebView showing the server's AI home page, with a hidden retry button above it.
 * Mode 1 wraps a LiveDemoActivity and passes each measured size to it. Mode 2 starts empty and is
 * filled by bind, which turns a chat message JSON object into a live-room, video, location or
 * contact card and starts a network request to complete the card. The content field holds
 * something different in each role: the WebView, the activity, or the per-bind token.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.LiveDemoActivity;


import org.json.JSONObject;

public final class ChatMessageView extends LinearLayout {
    /**
     * Equals the mode value the Activity constructor assigns.
     */
    public static final int MODE_WEB_PAGE = 0;
    /**
     * Holds a WebView in mode 0, a LiveDemoActivity in mode 1, and the token of the latest bind
     * call after bind runs.
     */
    public Object content;
    /**
     * Chooses the behaviour of onMeasure and onDetachedFromWindow. The Activity constructor sets
     * 0, the LiveDemoActivity constructor sets 1, and the Context constructor sets 2.
     */
    public final int mode;

    public ChatMessageView(Activity activity) {
        super(activity);
        mode = 0;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xffffffff);
        // The listener passed here is replaced by the one set further down once the WebView
        // exists.
        View retry = ChatUtils.createButton(activity, "页面加载失败，点击重试", new ClassInitTask(0));
        retry.setVisibility(View.GONE);
        addView(retry);
        WebView created = new WebView(activity);
        content = created;
        // Height 0 with weight 1 lets the WebView take all the vertical space left after the retry
        // button.
        addView(created, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        created.getSettings().setJavaScriptEnabled(true);
        created.getSettings().setDomStorageEnabled(true);
        created.setOverScrollMode(View.OVER_SCROLL_NEVER);
        created.setVerticalScrollBarEnabled(false);
        created.setHorizontalScrollBarEnabled(false);
        // A text zoom of 100 keeps page text at its own size whatever the system font scale is.
        created.getSettings().setTextZoom(100);
        created.getSettings().setAllowFileAccess(false);
        created.getSettings().setAllowContentAccess(false);
        created.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(created, false);
        created.setBackgroundColor(0xffffffff);
        retry.setOnClickListener(new ActionClickListener5(this, retry, 3));
        // The WebViewClient is given the retry view, and the retry listener gets both this view
        // and the retry view.
        created.setWebViewClient(new ContentWebViewClient(retry, 1));
        created.loadUrl(ApiClient.origin() + "/home/ai/index.html?native=android");
    }

    public ChatMessageView(Context context) {
        super(context);
        mode = 2;
    }

    /**
     * The second argument is used as the Context. The first is stored so onMeasure can call
     * layoutVideo on it.
     */
    public ChatMessageView(LiveDemoActivity room, LiveDemoActivity ownerAgain) {
        super(ownerAgain);
        mode = 1;
        content = room;
    }

    public int dp(int value) {
        return ChatUtils.dpToPx(getContext(), value);
    }

    /**
     * A one-line label that ends with an ellipsis when it overflows.
     */
    public TextView label(int sp, int color, String value) {
        TextView created = ChatUtils.createTextView(getContext(), value, sp, color);
        created.setMaxLines(1);
        created.setEllipsize(TextUtils.TruncateAt.END);
        return created;
    }

    /**
     * Returns "video", "live", "contact", "location" or "" (draw nothing). Checks run in order, so
     * a message with both a video attachment and a live link counts as "video".
     */
    public static String messageKind(JSONObject json) {
        // A positive recalled_at returns "" before any other check, so recalled messages never get
        // a card.
        if (json.optLong("recalled_at") > 0) return "";
        if (!ApiClient.optStringOrEmpty("attachment_id", json).isEmpty()
                && ApiClient.optStringOrEmpty("file_mime", json).startsWith("video/")) return "video";
        String body = json.optString("body");
        if (!LiveRoomCard.parseRoomLink(body).isEmpty()) return "live";
        // The prefix "[期聊名片] " is 7 characters, which matches the substring(7) used in bind.
        if (body.startsWith("[期聊名片] ") && contactIdFrom(body).length() > 0) return "contact";
        // The prefix "[位置] " is 5 characters, which matches the substring(5) used in bind.
        if (body.startsWith("[位置] ")) {
            String map = "";
            // The last "\ngeo:" wins, and the 5 characters of that marker are skipped. Everything
            // after it must be the coordinate pair, so any trailing line makes the match fail.
            int index = body.lastIndexOf("\ngeo:");
            if (index >= 0) {
                String geo = body.substring(index + 5);
                // Only a plain pair passes, such as "31.23,121.47"; spaces, exponents and a
                // leading "+" are rejected.
                if (geo.matches("-?[0-9]+(?:\\.[0-9]+)?,-?[0-9]+(?:\\.[0-9]+)?")) {
                    try {
                        String[] parts = geo.split(",");
                        double lat = Double.parseDouble(parts[0]);
                        double lon = Double.parseDouble(parts[1]);
                        // Out-of-range pairs are dropped. For example "95,10" fails because |95| >
                        // 90, so the message gets "".
                        if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) map = geo;
                    } catch (Exception ignored) {}
                }
            }
            if (map.length() > 0) return "location";
        }
        return "";
    }

    /**
     * The contact link must be the last text in the body, because the id runs to the end of the
     * string. For example "…\n<origin>/#contact=ab-12" gives "ab-12". Ids that are empty, longer
     * than 100 characters, or that hold other characters after URI decoding give "".
     */
    public static String contactIdFrom(String body) {
        int marker = body.lastIndexOf("\n" + ApiClient.origin() + "/#contact=");
        if (marker < 0) return "";
        // The marker above is the origin plus 11 characters ("\n" and "/#contact=").
        String id = android.net.Uri.decode(body.substring(marker + ApiClient.origin().length() + 11));
        return id.matches("[A-Za-z0-9-]{1,100}") ? id : "";
    }

    /**
     * The width is in pixels. It sets this view's width and the video preview's height. A message
     * of kind "" leaves the view visible but with no children.
     */
    public void bind(final JSONObject message, int width, ImageLoader images, ApiClient network) {
        // A fresh token lets pending callbacks detect that the view has been rebound.
        Object token = new Object();
        content = token;
        // Views are reused across messages, so the previous card is removed first.
        removeAllViews();
        setVisibility(View.VISIBLE);
        setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        String kind = messageKind(message);
        String body = message.optString("body");
        if (kind.equals("live")) {
            LiveRoomCard card = new LiveRoomCard(getContext(), body, images, true);
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setContentDescription(card.getContentDescription());
            String path = LiveRoomCard.parseRoomLink(body);
            // Strips the 5-character "live=" prefix to form the room request path.
            if (path.startsWith("live=")) {
                network.get("/chat/live/" + path.substring(5), new GenericCallback(this, token, card, 8));
            }
            return;
        }
        if (kind.equals("video")) {
            FrameLayout preview = new FrameLayout(getContext());
            preview.setBackground(ChatUtils.createRoundedBackground(getContext(), 0xff17372e, 10));
            preview.setClipToOutline(true);
            ImageView poster = new ImageView(getContext());
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView play = label(23, 0xffffffff, "▶");
            play.setGravity(Gravity.CENTER);
            GradientDrawable circle = ChatUtils.createRoundedBackground(getContext(), 0x55000000, 30);
            circle.setStroke(dp(1), 0xffffffff);
            play.setBackground(circle);
            preview.addView(play, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER));
            TextView tag = label(12, 0xffffffff, "视频");
            tag.setPadding(dp(6), dp(2), dp(6), dp(2));
            tag.setBackground(ChatUtils.createRoundedBackground(getContext(), 0x66000000, 6));
            FrameLayout.LayoutParams tagLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            tagLayout.setMargins(0, 0, dp(5), dp(5));
            preview.addView(tag, tagLayout);
            // The preview keeps a 16:9 ratio; for example a width of 320 gives a height of 320 * 9
            // / 16 = 180.
            addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, width * 9 / 16));
            setContentDescription("视频消息，点击播放");
            // The attachment id is URI-encoded so any character stays inside a single path
            // segment.
            network.get("/chat/files/" + android.net.Uri.encode(message.optString("attachment_id"))
                    + "/video-preview", new MultiCallback(this, token, tag, images, poster, 4));
            return;
        }
        if (kind.equals("location")) {
            String[] locLines = body.split("\n", 2);
            // messageKind already required the "[位置] " prefix, so substring(5) cannot fail here.
            // An empty name or "当前位置" becomes "共享位置".
            String place = locLines[0].substring(5).trim();
            if (place.isEmpty() || place.equals("当前位置")) place = "共享位置";
            BrandIconView map = new BrandIconView(getContext());
            addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, dp(62)));
            TextView title = label(15, 0xff172922, place);
            title.setPadding(dp(6), dp(8), dp(6), 0);
            addView(title);
            String address = "";
            // If several "地址：" lines exist, the last one wins; substring(3) removes that
            // 3-character prefix.
            for (String line : body.split("\n")) if (line.startsWith("地址：")) address = line.substring(3).trim();
            TextView subtitle = label(12, 0xff7b827e, address.isEmpty() ? "查看地图  ›" : address);
            subtitle.setPadding(dp(6), dp(5), dp(6), dp(3));
            addView(subtitle);
            setContentDescription(place + "，点击查看地图");
            return;
        }
        // Anything that is not a contact, which here means kind "", ends with the view left empty.
        if (!kind.equals("contact")) return;
        LinearLayout row = ChatUtils.createCenteredRow(getContext());
        final CircleImageView avatar = new CircleImageView(getContext(), false, 8);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout avatarWrap = new FrameLayout(getContext());
        avatarWrap.setBackground(ChatUtils.createRoundedBackground(getContext(), 0xffe1ece3, 8));
        TextView initial = label(18, 0xff075b45, "");
        initial.setGravity(Gravity.CENTER);
        avatarWrap.addView(initial, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        avatarWrap.addView(avatar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        row.addView(avatarWrap, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout texts = ChatUtils.createVerticalLayout(getContext());
        texts.setPadding(dp(10), 0, 0, 0);
        // Removes the 7-character "[期聊名片] " prefix from the first line.
        String name = body.split("\n", 2)[0].substring(7).trim();
        TextView title = label(16, 0xff172922, name.isEmpty() ? "联系人" : name);
        images.loadImage(avatar, "", contactIdFrom(body), 256);
        String account = "";
        // The whole line is kept, "期聊号：" prefix included, and the last matching line wins.
        for (String line : body.split("\n")) {
            if (line.startsWith("期聊号：")) {
                account = line;
            }
        }
        TextView id = label(11, 0xff7b827e, account);
        texts.addView(title);
        texts.addView(id);
        // Width 0 with weight 1 gives the text column all the width left beside the 38dp avatar.
        row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        addView(row);
        View divider = new View(getContext());
        divider.setBackgroundColor(0xffdce5df);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        dividerLayout.topMargin = dp(10);
        dividerLayout.bottomMargin = dp(6);
        addView(divider, dividerLayout);
        LinearLayout footer = ChatUtils.createCenteredRow(getContext());
        TextView footerText = label(12, 0xff7b827e, "期聊名片");
        footer.addView(footerText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        TextView arrow = label(16, 0xff7b827e, "›");
        footer.addView(arrow);
        addView(footer);
        setContentDescription(name + "的期聊名片，点击查看资料");
        // The profile callback gets the avatar, the raw body and the account label so it can fill
        // them in once the reply arrives.
        network.get("/chat/contacts/" + android.net.Uri.encode(contactIdFrom(body))
                + "/profile", new ChatSessionCallback(this, token, images, avatar, body, id));
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // In mode 1 the activity gets the offered width and height before the children are
        // measured, so the video layout uses this pass's size.
        switch (mode) {
            case 1:
                int widthSize = View.MeasureSpec.getSize(widthSpec);
                ((LiveDemoActivity) content).layoutVideo(widthSize, View.MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, heightSpec);
                return;
            default:
                super.onMeasure(widthSpec, heightSpec);
                return;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The WebView is stopped, blanked and removed from the hierarchy before destroy is called.
        switch (mode) {
            case 0:
                WebView webView = (WebView) content;
                webView.stopLoading();
                webView.loadUrl("about:blank");
                removeView(webView);
                webView.destroy();
                super.onDetachedFromWindow();
                return;
            default:
                super.onDetachedFromWindow();
                return;
        }
    }
}

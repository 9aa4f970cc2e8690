package app.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Built by either constructor. The four-argument one is the bonus money (体验金) banner of the assets
 * page: bindBalance shows the bonus reply, and a tap opens the detail dialog, whose last instance
 * is kept in detailText. The three-argument one is the game page hero: it lays its two texts out
 * over the banner image itself, so they are added with a zero size.
 */
public final class AssetBonusBanner extends FrameLayout {
    public final TextView title;
    public final TextView subtitle;
    public Object detailText;

    public AssetBonusBanner(NativeChatActivity activity, ChatResultHandler accountApi, ChatResultHandler gameApi,
                            ActionConsumer2 onData) {
        super(activity);
        setPadding(ChatUtils.dpToPx(activity, 14), ChatUtils.dpToPx(activity, 10), ChatUtils.dpToPx(activity, 14),
                ChatUtils.dpToPx(activity, 10));
        setBackground(ChatUtils.createRoundedBackground(activity, 0xFFFFF6E3, 14));
        LinearLayout column = ChatUtils.createVerticalLayout(activity);
        title = ChatUtils.createTextView(activity, "体验金", 14, 0xFF6B4A12);
        subtitle = ChatUtils.createTextView(activity, "", 12, 0xFF8A6A2E);
        column.addView(title);
        column.addView(subtitle);
        addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
        setFocusable(true);
        setContentDescription("体验金明细");
        setOnClickListener(new FormActionListener(this, activity, accountApi, gameApi, onData, 9));
    }

    public AssetBonusBanner(Context context, TextView title, TextView subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
    }

    /** Bonus reply as read by the detail dialog: available and held cents, totals.withdrawable. */
    public final void bindBalance(JSONObject bonus, boolean hidden) {
        // Without bonus lots there is nothing to show.
        if (bonus == null || !bonus.has("lots")) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        JSONObject totals = bonus.optJSONObject("totals");
        long withdrawable = totals == null ? 0L : totals.optLong("withdrawable");
        title.setText("体验金  " + (hidden ? "••••" : TradePanel.formatYuan(bonus.optLong("available"))) + "  ›");
        subtitle.setText("交易冻结 " + (hidden ? "••••" : TradePanel.formatYuan(bonus.optLong("held")))
                + " · 可申请提现 " + (hidden ? "••••" : TradePanel.formatYuan(withdrawable)));
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (isHero()) {
            int width = getMeasuredWidth();
            int textWidth = MeasureSpec.makeMeasureSpec(width * 58 / 100, MeasureSpec.EXACTLY);
            int anyHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            title.measure(textWidth, anyHeight);
            subtitle.measure(textWidth, anyHeight);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isHero()) {
            // The texts sit on the left part of the hero, stacked and centred vertically.
            int width = right - left;
            int height = bottom - top;
            int x = width * 4 / 100;
            int textHeight = title.getMeasuredHeight() + subtitle.getMeasuredHeight();
            int y = Math.max(0, (height - textHeight) / 2);
            title.layout(x, y, x + title.getMeasuredWidth(), y + title.getMeasuredHeight());
            y += title.getMeasuredHeight();
            subtitle.layout(x, y, x + subtitle.getMeasuredWidth(), y + subtitle.getMeasuredHeight());
        }
    }

    /** The hero form holds texts that are children added from outside. */
    public final boolean isHero() {
        return title.getParent() == this && subtitle.getParent() == this;
    }
}

/*
 * Builds a vertical error page for an unavailable connection. It has a title, a tappable status
 * strip, and a body with a round mark, a headline, instructions, a retry button and a
 * network-settings link. The button and the strip are both wired to retryAction, and the link to
 * settingsAction. setConnecting flips the button and strip between their idle and connecting
 * states while a retry runs.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NetworkErrorView extends LinearLayout {
    public final Button retryButton;
    public final TextView statusText;

    public NetworkErrorView(Context context, ChatActionRunnable retryAction, ChatActionRunnable settingsAction) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(-657931);
        TextView title = createTextView(20, -15132391, "期聊");
        title.setTypeface(null, 1);
        title.setGravity(17);
        addView(title, new LinearLayout.LayoutParams(-1, dp(56)));
        this.statusText = createTextView(14, -9020603, "连接暂时不可用，轻触重试");
        this.statusText.setPadding(dp(20), dp(12), dp(20), dp(12));
        this.statusText.setBackgroundColor(-3873);
        addView(this.statusText, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setGravity(17);
        body.setPadding(dp(28), dp(24), dp(28), dp(40));
        // A zero height with weight 1 makes the body take all the vertical space left after the
        // title and status strip.
        addView(body, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        TextView mark = createTextView(36, -6051161, "!");
        mark.setGravity(17);
        GradientDrawable roundCircle = new GradientDrawable();
        roundCircle.setShape(1);
        roundCircle.setColor(-1578008);
        mark.setBackground(roundCircle);
        // The mark is a fixed 76 dp square, so the oval background draws as a circle.
        body.addView(mark, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView headline = createTextView(18, -13421773, "暂时无法连接");
        headline.setGravity(17);
        LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(-1, -2);
        headlineParams.topMargin = dp(24);
        body.addView(headline, headlineParams);
        TextView instruction = createTextView(14, -7829368, "正在尝试恢复连接\n你可以检查 Wi-Fi 或移动网络，稍后再试");
        instruction.setGravity(17);
        instruction.setLineSpacing((float) dp(5), 1.0f);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(-1, -2);
        instructionParams.topMargin = dp(12);
        body.addView(instruction, instructionParams);
        this.retryButton = new Button(context);
        this.retryButton.setText("重新连接");
        this.retryButton.setTextSize(16.0f);
        this.retryButton.setTextColor(-1);
        this.retryButton.setAllCaps(false);
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setColor(-16275104);
        retryBg.setCornerRadius((float) dp(8));
        this.retryButton.setBackground(retryBg);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(172), dp(46));
        retryParams.topMargin = dp(28);
        body.addView(this.retryButton, retryParams);
        // The retry button uses ActionClickListener3 in mode 3 and the status strip uses
        // ActionClickListener5 in mode 5, which also gets this view; both are given retryAction.
        this.retryButton.setOnClickListener(new ActionClickListener3(3, retryAction));
        this.statusText.setOnClickListener(new ActionClickListener5(this, retryAction, 5));
        TextView networkSetting = createTextView(14, -11048043, "检查网络设置");
        networkSetting.setGravity(17);
        networkSetting.setPadding(dp(12), dp(14), dp(12), dp(14));
        // The settings link reuses ActionClickListener3 in mode 4 with settingsAction.
        networkSetting.setOnClickListener(new ActionClickListener3(4, settingsAction));
        body.addView(networkSetting, new LinearLayout.LayoutParams(-2, dp(48)));
    }

    /**
     * Converts dp to whole pixels by rounding value times the screen density. For example, 56 at
     * density 2.75 gives 154.
     */
    public final int dp(int value) {
        return Math.round(((float) value) * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns an unattached TextView with its size in sp, the unit setTextSize(float) uses; the
     * caller adds it with its own layout params.
     */
    public final TextView createTextView(int textSizeSp, int color, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize((float) textSizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Disabling and dimming the button while connecting blocks repeat taps. Passing false restores
     * the same texts the constructor sets, so a wording change must be made in both places.
     */
    public final void setConnecting(boolean connecting) {
        this.retryButton.setEnabled(!connecting);
        this.retryButton.setAlpha(connecting ? 0.6f : 1.0f);
        this.retryButton.setText(connecting ? "正在连接…" : "重新连接");
        this.statusText.setText(connecting ? "正在重新连接…" : "连接暂时不可用，轻触重试");
    }
}

/*
 * Builds the text views and amount strings for price rows. Views come from a SavedAccountStore
 * created in the constructor, and amounts pass through formatSigned, which shows a fixed
 * placeholder whenever masked is true. Times are formatted in a fixed time zone, so every device
 * shows the same clock value.
 */
package app.chat;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * 行情行的文本格式与按钮构建。
 */
public final class PriceRowFactory {
    public final Activity activity;
    public final ChatResultHandler host;
    public final DispatchConsumer quote;
    public final SavedAccountStore builder;
    public final boolean masked;

    /**
     * A fixed zone means a quote time prints as Shanghai time whatever the device's own zone is.
     */
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    public static final DateTimeFormatter timeFormat =
            DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
                    .withZone(ZONE);

    public PriceRowFactory(NativeChatActivity activity, ChatResultHandler host,
                           DispatchConsumer quote, boolean masked) {
        this.activity = activity;
        this.host = host;
        this.quote = quote;
        this.masked = masked;
        this.builder = new SavedAccountStore(activity);
    }

    /**
     * Text shrinks in 1 sp steps from maximumSp down to 8 sp, so it stays on one line instead of
     * wrapping.
     */
    public static void configureSingleLine(TextView view, int maximumSp) {
        view.setMaxLines(1);
        view.setHorizontallyScrolling(false);
        view.setAutoSizeTextTypeUniformWithConfiguration(8, maximumSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * 简易文本按钮。
     */
    public final TextView makeButton(String text, Runnable onClick) {
        TextView button = builder.createTextView(text, 12, 0xFF07583F, true);
        button.setGravity(Gravity.CENTER);
        builder.setPaddingDp(button, 9, 0, 9, 0);
        // The click is wrapped in a kind-5 listener that receives onClick as its target.
        button.setOnClickListener(new ActionClickListener7(5, onClick));
        return button;
    }

    /**
     * 金额格式化：隐藏模式下返回占位符；负数带 "−"，{@code signed=true} 且为正数时带 "+"。
     */
    public final String formatSigned(long value, boolean signed) {
        if (masked) return "••••";
        // The minus is the Unicode minus sign, not a hyphen. -1234 gives "−" plus the formatted
        // 1234; 0 gets no sign even when signed is true, because only a value above zero adds "+".
        String sign = value < 0 ? "−" : (signed && value > 0 ? "+" : "");
        return sign + TradePanel.formatYuan(Math.abs(value));
    }

}

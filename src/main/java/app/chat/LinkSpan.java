/*
 * Clickable text span: kind 0 opens a legal dialog on MainActivity with the stored value, and
 * every other kind passes the value to a NativeChatConsumer target. Both kinds draw the same color
 * with no underline.
 */
package app.chat;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.cyvenor.qingchat.MainActivity;

public final class LinkSpan extends ClickableSpan {
    public final int kind;
    public final Object target;
    public final String value;

    public LinkSpan(String url, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        value = url;
    }

    @Override
    public void onClick(View widget) {
        switch (kind) {
            case 0:
                ChatUtils.showLegalDialog((MainActivity) target, value);
                break;
            // For non-zero kinds, target must be a NativeChatConsumer or the cast throws.
            default:
                ((NativeChatConsumer) target).accept(value);
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        switch (kind) {
            case 0:
                paint.setColor(0xFF075B45);
                paint.setUnderlineText(false);
                break;
            default:
                paint.setColor(0xFF075B45);
                paint.setUnderlineText(false);
                break;
        }
    }
}

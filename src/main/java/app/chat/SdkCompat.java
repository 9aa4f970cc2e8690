/*
 * Static helpers that each make one direct platform call for fonts, text shaping, media recording
 * or network requests.
 */
package app.chat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.media.MediaRecorder;
import android.net.NetworkRequest;

public abstract class SdkCompat {

    /** 从已有 Font 派生字体构建器。 */
    public static Font.Builder newFontBuilder(final Font base) {
        return new Font.Builder(base);
    }

    /** 取已塑形字形中第一个字形的字体。 */
    public static Font fontOf(final PositionedGlyphs glyphs) {
        // Only glyph 0 is read, so glyphs must not be empty.
        return glyphs.getFont(0);
    }

    /** 用给定画笔塑形一个空格字符。 */
    public static PositionedGlyphs shapeText(final Paint paint) {
        // Shapes one character from offset 0, with a one-character context, left to right (isRtl
        // false), at offset 0,0.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }

    /** 创建录音器。 */
    public static MediaRecorder createMediaRecorder(final Context ctx) {
        return new MediaRecorder(ctx);
    }

    /** 让请求包含其他 uid 的网络。 */
    public static void enableOtherUidNetworks(final NetworkRequest.Builder nrb) {
        nrb.setIncludeOtherUidNetworks(true);
    }
}

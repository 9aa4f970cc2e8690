/*
 * ImageSpan that passes context, bitmap and vertical alignment straight to the platform
 * constructor and adds nothing else.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }
}

package app.capture;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.List;

/**
 * Keeps an open conversation on its latest message while the keyboard slides in or out: whether
 * the list was at the bottom is captured before the animation, and the list is put back there
 * when it ends.
 */
public final class CaptureInsetsCallback extends WindowInsetsAnimationCompat.Callback {
    public final NativeChatActivity activity;
    public boolean atBottom;

    public CaptureInsetsCallback(NativeChatActivity activity) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.activity = activity;
    }

    @Override
    public final void onPrepare(WindowInsetsAnimationCompat animation) {
        atBottom = activity.inputField != null && activity.isAtBottom();
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> running) {
        return insets;
    }

    @Override
    public final void onEnd(WindowInsetsAnimationCompat animation) {
        if (atBottom && (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0 && activity.inputField != null) {
            activity.scrollToLatest(false);
        }
    }
}

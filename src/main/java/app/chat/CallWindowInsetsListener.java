/*
 * Helper for CallActivity that works in two roles. As an insets listener, it pads a call layout by
 * the system insets plus fixed dp margins, and mode picks the margin set. As a permission-result
 * callback, it ends the call when permissions are missing, or it schedules a config request.
 */
package app.chat;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import cn.cyvenor.qingchat.CallActivity;

/**
 * Pads call layouts by the window insets in onApplyWindowInsets, and in onActivityResult either ends the call or restarts config
 * loading.
 */
public final class CallWindowInsetsListener implements OnApplyWindowInsetsListener, ActivityResultCallback {

    public final CallActivity activity;

    /**
     * Selects the padding set: 0 uses 20dp on every side, and any other value uses 26dp left and
     * right, 12dp top and 24dp bottom.
     */
    public final int mode;

    public CallWindowInsetsListener(CallActivity activity,
                                    int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int mode = this.mode;
        CallActivity callActivity = this.activity;
        switch (mode) {
            case 0: {
                // The inset types come from mask 647. The returned insets are passed back
                // unconsumed, so child views still receive them.
                Insets f = insets.getInsets(647);
                v.setPadding(f.left + callActivity.dp(20), f.top + callActivity.dp(20), f.right + callActivity.dp(20), f.bottom + callActivity.dp(20));
                return insets;
            }
            default: {
                Insets f2 = insets.getInsets(647);
                v.setPadding(f2.left + callActivity.dp(26), f2.top + callActivity.dp(12), f2.right + callActivity.dp(26), f2.bottom + callActivity.dp(24));
                return insets;
            }
        }
    }

    @Override
    public final void onActivityResult(Object obj) {
        CallActivity callActivity = this.activity;
        // A result that arrives after the activity is no longer active is ignored, so no call
        // state changes.
        if (!callActivity.isActive()) {
            return;
        }
        // The failure text always names the microphone. The camera part is added only when kind is
        // "video".
        if (!callActivity.hasPermissions()) {
            StringBuilder sb = new StringBuilder();
            sb.append("需要麦克风");
            sb.append("video".equals(callActivity.kind) ? "和摄像头" : "");
            sb.append("权限才能通话，请在系统设置中允许后重试");
            callActivity.endWithReason("failed", sb.toString());
            return;
        }
        // The retry is flagged first. If the activity is resumed, the flag is cleared and the
        // config is requested at once. Otherwise the flag stays true.
        callActivity.pendingConfigRetry = true;
        if (callActivity.resumed) {
            callActivity.pendingConfigRetry = false;
            callActivity.requestConfig();
        }
    }
}

package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.CallActivity;

/**
 * Pads call layouts by the window insets in b, and in c either ends the call or restarts config
 * loading.
 */
public final class CallWindowInsetsListener implements t1.j_2, b.c_2 {

    public final CallActivity activity;

    public final int mode;

    public CallWindowInsetsListener(CallActivity activity,
                                    int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final t1.a1_2 b(View v, t1.a1_2 insets) {
        int mode = this.mode;
        CallActivity callActivity = this.activity;
        switch (mode) {
            case 0: {
                // Mode 0 pads with the insets plus 20dp on every side.
                m1.b_2 f = insets.a.f(647);
                v.setPadding(f.a + callActivity.dp(20), f.b + callActivity.dp(20), f.c + callActivity.dp(20), f.d + callActivity.dp(20));
                return insets;
            }
            default: {
                // Other modes pad with the insets plus 26dp on the sides, 12dp on top and 24dp at
                // the bottom.
                m1.b_2 f2 = insets.a.f(647);
                v.setPadding(f2.a + callActivity.dp(26), f2.b + callActivity.dp(12), f2.c + callActivity.dp(26), f2.d + callActivity.dp(24));
                return insets;
            }
        }
    }

    @Override
    public final void c(Object obj) {
        CallActivity callActivity = this.activity;
        if (!callActivity.isActive()) {
            return;
        }
        // Without permissions the call ends as "failed". The message names the camera only for
        // video calls.
        if (!callActivity.hasPermissions()) {
            StringBuilder sb = new StringBuilder();
            sb.append("需要麦克风");
            sb.append("video".equals(callActivity.kind) ? "和摄像头" : "");
            sb.append("权限才能通话，请在系统设置中允许后重试");
            callActivity.endWithReason("failed", sb.toString());
            return;
        }
        // When not resumed, the flag keeps the retry pending. When resumed, it runs now and the
        // flag is cleared.
        callActivity.pendingConfigRetry = true;
        if (callActivity.resumed) {
            callActivity.pendingConfigRetry = false;
            callActivity.requestConfig();
        }
    }
}

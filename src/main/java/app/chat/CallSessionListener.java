package app.chat;

import android.os.SystemClock;

import cn.cyvenor.qingchat.CallActivity;

/**
 * The call page's call event stream. A connect or a change event polls the call list at once; a
 * change that arrives while a poll is in flight is kept as waiting and polled when that reply
 * lands. Losing the stream starts the service-lost clock that CallTicker reads; a 401 ends the call.
 */
public final class CallSessionListener implements ChatStateCallback {
    public final CallActivity activity;

    public CallSessionListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(boolean connected, boolean unauthorized) {
        if (!activity.isActive()) return;
        if (unauthorized) {
            activity.endWithReason("failed", "登录已失效");
        } else if (connected) {
            activity.serviceLostAt = 0L;
            activity.loadCalls();
        } else if (activity.serviceLostAt == 0L) {
            activity.serviceLostAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onChanged() {
        if (!activity.isActive()) return;
        if (activity.callListRequested) activity.waiting = true;
        else activity.loadCalls();
    }
}

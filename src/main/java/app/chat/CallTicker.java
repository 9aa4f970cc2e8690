/*
 * Drives three repeating tasks for a call screen, chosen by kind. Kind 0 updates the elapsed-time
 * label every second and ends the call on network, setup or service timeouts. Kind 1 reloads the
 * call list every 2.5 seconds. Any other kind posts a heartbeat every 10 seconds. Each pass
 * re-posts itself on the call's main handler and stops as soon as the call is ended or destroyed.
 */
package app.chat;

import android.os.SystemClock;

import cn.cyvenor.qingchat.CallActivity;

import org.json.JSONObject;

public final class CallTicker implements Runnable {
    public final int kind;
    public final CallActivity call;

    public CallTicker(CallActivity call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final CallActivity call = this.call;
                if (call.ended || call.destroyed) return;
                final long now = SystemClock.elapsedRealtime();
                if (call.connected && call.networkLostAt == 0L) call.statusLabel.setText("通话中 · ".concat(ChatUtils.formatDuration((now - call.startTime) / 1000L)));
                // The checks run in order and the first match ends the call without re-posting.
                // For example, networkLostAt 10000 and now 26000 gives 16000 > 15000, so the call
                // fails.
                if (call.networkLostAt > 0L && now - call.networkLostAt > 15000L) call.endWithReason("failed", "网络连接已断开");
                else if (call.configRequestTime > 0L && !call.connected && now - call.configRequestTime > 65000L) call.endWithReason("failed", "连接超时，请稍后重试");
                else if (call.serviceLostAt > 0L && now - call.serviceLostAt > 40000L) call.endWithReason("failed", "通话服务连接中断");
                else call.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 1: {
                final CallActivity call = this.call;
                if (call.ended || call.destroyed) return;
                call.loadCalls();
                call.mainHandler.postDelayed(this, 2500L);
                return;
            }
            default: {
                final CallActivity call = this.call;
                if (call.ended || call.destroyed) return;
                JSONObject config = call.config;
                // The heartbeat goes out only for an owned config with a non-empty call id, but
                // the repost below runs either way.
                if (config != null && config.optBoolean("owned") && !call.callId.isEmpty()) call.api.post("POST", ChatUtils.concat(new StringBuilder( "/chat/calls/"), call.callId, "/heartbeat"), ApiClient.jsonOf("connected", call.connected), new ResponseHandler(3, this));
                call.mainHandler.postDelayed(this, 10000L);
                return;
            }
        }
    }
}

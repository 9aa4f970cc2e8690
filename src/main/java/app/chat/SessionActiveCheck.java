/*
 * Reports whether the session this object was created for is still running. It returns true only
 * while the shared SyncState is active and its generation equals the captured sessionId.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class SessionActiveCheck implements BooleanSupplier {
    public final NativeChatActivity activity;

    public final long sessionId;

    public SessionActiveCheck(NativeChatActivity activity, long sessionId) {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public final boolean getAsBoolean() {
        NativeChatActivity nativeChatActivity = this.activity;
        long sessionId = this.sessionId;
        SyncState syncState = nativeChatActivity.syncState;
        boolean active;
        // Both fields are read under the SyncState lock, so the answer comes from one consistent
        // state.
        synchronized (syncState) {
            active = syncState.active && sessionId == syncState.generation;
        }
        return active;
    }
}

/*
 * Condition that stays true only while the activity is still on the captured session: roomId must
 * equal sessionGeneration, and sessionName and sessionKey must equal the current conversation and
 * user ids. Both kinds run the same check.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class SessionMatchCondition implements BooleanSupplier {
    public final int kind;
    public final NativeChatActivity activity;
    public final int roomId;
    public final String sessionName;
    public final String sessionKey;

    public SessionMatchCondition(NativeChatActivity activity, int roomId, String sessionName, String sessionKey, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.roomId = roomId;
        this.sessionName = sessionName;
        this.sessionKey = sessionKey;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0: {
                NativeChatActivity activity = this.activity;
                // Any mismatch gives false, for example after sessionGeneration changes or another
                // conversation opens; a null current id also gives false, while the captured
                // strings must be non-null because equals is called on them.
                if (this.roomId == activity.sessionGeneration
                        && this.sessionName.equals(activity.currentConversationId())
                        && this.sessionKey.equals(activity.currentUserId())) {
                    return true;
                }
                return false;
            }
            default: {
                NativeChatActivity activity = this.activity;
                if (this.roomId == activity.sessionGeneration
                        && this.sessionName.equals(activity.currentConversationId())
                        && this.sessionKey.equals(activity.currentUserId())) {
                    return true;
                }
                return false;
            }
        }
    }
}

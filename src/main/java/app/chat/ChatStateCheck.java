/*
 * Returns true only while the activity still has the session generation and current user id
 * captured at construction, so a deferred callback can tell that the chat session changed since it
 * was created.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

final class ChatStateCheck implements java.util.function.BooleanSupplier {
    public final int expectedIndex; public final String expectedValue;
    public final NativeChatActivity activity;
    public ChatStateCheck(int expectedIndex, NativeChatActivity activity, String expectedValue) {
        this.activity = activity;
        this.expectedIndex = expectedIndex; this.expectedValue = expectedValue;
    }
    public boolean getAsBoolean() {
        return expectedIndex == this.activity.sessionGeneration
                && expectedValue.equals(this.activity.currentUserId());
    }
}

/*
 * Answers whether a captured id still equals the activity's current user id, with extra lifecycle
 * or tab conditions chosen by an integer mode. Callers can hold an instance and poll it later, so
 * the answer reflects the activity's state when getAsBoolean runs, not when the object was built.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class ChatActiveCheck implements BooleanSupplier {
    public final int mode;
    public final NativeChatActivity activity;
    public final String name;

    public ChatActiveCheck(int mode, NativeChatActivity activity, String name) {
        this.mode = mode;
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final boolean getAsBoolean() {
        NativeChatActivity owner = this.activity;
        String conversationId = this.name;
        // name must be non-null. Modes 3, 7 and the default check only the id. Modes 0 and 6 also
        // require tabMode 3 or 2.
        switch (mode) {
            case 0:
                // The conditions are joined with &&, so currentUserId and isDestroyed are only
                // called when tabMode is 3.
                return owner.tabMode == 3 && conversationId.equals(owner.currentUserId()) && !owner.isDestroyed();
            case 1:
                return conversationId.equals(owner.currentUserId()) && !owner.isDestroyed();
            case 2:
                // Same result as modes 1 and 8; only the order differs, so isDestroyed is called
                // before currentUserId here.
                return !owner.isDestroyed() && conversationId.equals(owner.currentUserId());
            case 3:
                return conversationId.equals(owner.currentUserId());
            case 4:
                // Mode 4 uses isFinishing rather than isDestroyed, so it turns false as soon as
                // the activity has begun finishing.
                return conversationId.equals(owner.currentUserId()) && !owner.isFinishing();
            case 5:
                // Mode 5 checks the resumed flag instead of destruction.
                return owner.resumed && conversationId.equals(owner.currentUserId());
            case 6:
                return owner.tabMode == 2 && conversationId.equals(owner.currentUserId()) && !owner.isDestroyed();
            case 7:
                return conversationId.equals(owner.currentUserId());
            case 8:
                return conversationId.equals(owner.currentUserId()) && !owner.isDestroyed();
            default:
                return conversationId.equals(owner.currentUserId());
        }
    }
}

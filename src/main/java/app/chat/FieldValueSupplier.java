package app.chat;

import java.util.function.Supplier;

/**
 * Reads {@link FriendAddView}'s own chat id as a {@link Supplier}; both actions return the
 * same value.
 */
public final class FieldValueSupplier implements Supplier {
    public final int action;
    public final FriendAddView owner;

    public FieldValueSupplier(FriendAddView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final Object get() {
        // action does not change the result; both branches read myChatId at call time, not at
        // construction.
        switch (action) {
            case 0:
                return owner.myChatId;
            default:
                return owner.myChatId;
        }
    }
}

/*
 * Stores an index picked in the fund panel into the state field chosen by kind, then runs
 * fundStore after each change.
 */
package app.chat;

import java.util.function.IntConsumer;

public final class IndexSetter implements java.util.function.IntConsumer {
    public final int kind; public final FundPanel state;
    public IndexSetter(FundPanel state, int kind) { this.kind = kind; this.state = state; }
    public void accept(int index) {
        switch (kind) {
            case 0:
                state.depositChannel = index; state.fundStore.run(); break;
            case 1:
                // Kind 1 offsets its picker by three, so index 0 stores depositChannel 3 and index
                // 2 stores 5.
                state.depositChannel = index + 3; state.fundStore.run(); break;
            case 2:
                // Nothing changes while a withdrawal is pending or when the same method is picked
                // again. Otherwise label and qrBitmap are cleared along with the new method.
                if (state.withdrawPending || state.paymentMethod == index) return;
                state.paymentMethod = index; state.label = null;
                state.qrBitmap = null; state.fundStore.run(); break;
            default:
                // For every other kind, usdtMode is true only for index 1.
                state.usdtMode = java.util.Objects.equals(index, Integer.valueOf(1)); state.fundStore.run();
        }
    }
}

/*
 * Adapts a string callback to CallActivity.sendAnswer, passing the stored index with each received
 * value. Both branches of the mode switch make the same call.
 */
package app.chat;

import cn.cyvenor.qingchat.CallActivity;

import java.util.function.Consumer;

public final class CallStringConsumer implements Consumer {
    public final int mode;
    public final CallActivity activity;
    public final int index;

    @Override
    public final void accept(Object obj) {
        // A non-String argument fails here with ClassCastException.
        String value = (String) obj;
        switch (this.mode) {
            case 0:
                this.activity.sendAnswer(this.index, value);
                return;
            default:
                this.activity.sendAnswer(this.index, value);
                return;
        }
    }

    public CallStringConsumer(CallActivity callActivity, int index, int mode) {
        this.mode = mode;
        this.activity = callActivity;
        this.index = index;
    }
}

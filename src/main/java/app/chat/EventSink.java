/*
 * Passes its argument to one of two branches chosen by kind. Kind 0 casts it to a Consumer and
 * reads ProfileView.DEFAULT_MODE. Every other kind casts it to a JSONObject and reads
 * CheckinView.DEFAULT_FLAGS. An argument of the wrong type for the kind throws ClassCastException.
 */
package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class EventSink implements Consumer {
    public final int kind;

    public EventSink(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object param) {
        int mode;
        switch (this.kind) {
            case 0: {
                Consumer consumer = (Consumer) param;
                mode = ProfileView.DEFAULT_MODE;
                break;
            }
            default: {
                JSONObject json = (JSONObject) param;
                mode = CheckinView.DEFAULT_FLAGS;
                break;
            }
        }
    }
}

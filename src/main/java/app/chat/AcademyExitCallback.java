/*
 * Finishes the registry owner's AcademyActivity whenever the received String value is anything
 * other than exactly "true".
 */
package app.chat;

import android.webkit.ValueCallback;

import cn.cyvenor.qingchat.AcademyActivity;

public final class AcademyExitCallback implements ValueCallback {
    public final ListenerRegistry owner;

    public AcademyExitCallback(ListenerRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        var container = owner;
        // A null result also finishes the activity, because "true".equals(null) is false. The
        // owner's own owner must be an AcademyActivity or the cast throws.
        if (!"true".equals(result)) ((AcademyActivity) container.owner).finish();
    }
}

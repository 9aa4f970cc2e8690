package app.chat;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.function.Consumer;

/**
 * Runs once removeAllCookies has finished: stores the given session cookie for the service and
 * hands next whether it was stored (a Boolean), so a switch can go on or fall back.
 */
public final class CookieCallback implements ValueCallback {
    public final String cookie;
    public final CookieManager manager;
    public final Consumer next;

    public CookieCallback(String cookie, CookieManager manager, Consumer next) {
        this.cookie = cookie;
        this.manager = manager;
        this.next = next;
    }

    @Override
    public final void onReceiveValue(Object cleared) {
        manager.setCookie(ApiClient.origin(), cookie, stored -> {
            // Written to storage before the chain goes on, so the next request sends it.
            manager.flush();
            next.accept(stored);
        });
    }
}

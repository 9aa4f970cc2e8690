/*
 * Handles two unrelated JSON responses, chosen by kind; each constructor stores its request's
 * objects in shared Object fields that onResult casts back. For kind 0, a finished account switch
 * tears down the activity's streams, posted tasks and API client, bumps its generation counters,
 * then clears all cookies and hands the next step to the cookie callback. For kind 1, a profile
 * lookup fills a contact's avatar and handle in a message view if that view still shows the same
 * content.
 */
package app.chat;

import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

// Response handler for two requests: the account switch of NativeChatActivity (kind 0) and the profile lookup
// of a ChatMessageView (kind 1).
public final class ChatSessionCallback implements JsonCallback {
    /**
     * Field meanings differ per kind: the second constructor puts the image loader in label, the
     * avatar view in errorHandler and the name view in settings.
     */
    public final int kind; public final KeyEvent.Callback target; public final String chatId; public final Object errorHandler, settings, sessionKey, label;
    public ChatSessionCallback(NativeChatActivity c, String chatId, Consumer errorHandler, JSONObject settings, String sessionKey, String label) {
        this.kind = 0; this.target = c; this.chatId = chatId; this.errorHandler = errorHandler; this.settings = settings; this.sessionKey = sessionKey; this.label = label; }
    public ChatSessionCallback(ChatMessageView c, Object key, ImageLoader loader, CircleImageView view, String contactId, TextView nameView) {
        this.kind = 1; this.target = c; this.sessionKey = key; this.label = loader; this.errorHandler = view; this.chatId = contactId; this.settings = nameView; }
    @Override public void onResult(JSONObject result, Exception e) {
        switch (kind) {
        case 0: {
        NativeChatActivity c = (NativeChatActivity) target; Consumer errorHandler = (Consumer) this.errorHandler; JSONObject settings = (JSONObject) this.settings; String sessionKey = (String) this.sessionKey; String label = (String) this.label;
        Handler uiHandler = c.uiHandler;
        // A destroyed activity, or a switch that no longer matches the current user, drops the
        // response without touching any state.
        if (c.isDestroyed() || !chatId.equals(c.currentUserId())) return;
        if (e != null) {
            // On failure, busy is cleared and UserSession.bindOwner is called for
            // chatId before the error reaches errorHandler.
            c.busy = false; UserSession.bindOwner(c, chatId); errorHandler.accept(e); return; }
        if(c.eventStream != null){c.eventStream.close(); c.eventStream = null; }
        if(c.fallbackStream != null){c.fallbackStream.close(); c.fallbackStream = null; }
        // Pending hide, poll and presence tasks are removed so none of them runs against the old
        // session.
        uiHandler.removeCallbacks(c.hidePresenceRunnable); uiHandler.removeCallbacks(c.pollRunnable); uiHandler.removeCallbacks(c.presenceRunnable);
        c.sessionGeneration++;
        c.requestGeneration++;
        if(c.tipPresenter != null)c.tipPresenter.reset();
        // The old client is closed and replaced rather than reused.
        c.api.close(); c.api = new ApiClient();
        // drop the old session state and cookies before continuing with the new account
        String cookie = settings.optString("cookie");
        // removeAllCookies works asynchronously; CookieCallback gets the saved cookie string and
        // the continuation, so the next step is left to that callback.
        MessageActionConsumer onCookiesCleared = new MessageActionConsumer(c, sessionKey, errorHandler, label, chatId); CookieManager cookieManager = CookieManager.getInstance(); cookieManager.removeAllCookies(new CookieCallback(cookie, cookieManager, onCookiesCleared));
        break;
        }
        case 1: {
        ChatMessageView messageView = (ChatMessageView) target; ImageLoader loader = (ImageLoader) label; CircleImageView view = (CircleImageView) errorHandler; TextView nameView = (TextView) settings;
        // content is compared by reference with the stored key, so a view rebound to other content
        // ignores the result.
        if (messageView.content != sessionKey || e != null || result == null) break;
        // Fields are read from a nested profile object when present, otherwise from the top level.
        JSONObject profile = result.optJSONObject("profile"); JSONObject source = profile != null ? profile : result;
        loader.loadSmall(view, ApiClient.optStringOrEmpty("image", source), ChatMessageView.contactIdFrom(chatId));
        // An empty handle leaves the name view's text as it was.
        String handle = ApiClient.optStringOrEmpty("handle", source); if (!handle.isEmpty()) nameView.setText("\u671F\u804A\u53F7\uFF1A" + handle);
        break;
        }
        }
    }
}

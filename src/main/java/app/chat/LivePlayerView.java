package app.chat;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView that plays one live room.
 */
public final class LivePlayerView extends WebView {
    public final String url;
    public boolean released;
    public boolean suspended = true;

    public LivePlayerView(Activity activity, String room) {
        super(activity);
        // The room must be exactly 36 hex digits or hyphens before it is put into the URL path, so
        // nothing else can be appended to that path.
        if (!room.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("Invalid room");
        url = ApiClient.origin() + "/live-player/" + room;
        setBackgroundColor(Color.rgb(0, 28, 23));
        var settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets the stream start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setWebViewClient(new ContentWebViewClient(this, 2));
        setWebChromeClient(new PermissionWebChromeClient());
    }

    /**
     * Stops and destroys the player once. Order matters: it is marked suspended and stopped, its
     * page replaced with about:blank, before it is marked released and destroyed, so onPause and
     * onResume, which check released, never touch a destroyed view.
     */
    public final void release() {
        if (released) return;
        suspended = true;
        stopLoading();
        loadUrl("about:blank");
        onPause();
        released = true;
        removeAllViews();
        destroy();
    }
}

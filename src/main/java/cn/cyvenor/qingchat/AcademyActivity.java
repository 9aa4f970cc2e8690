package cn.cyvenor.qingchat;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.camera.lifecycle.f_2;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.chat.AcademyJsBridge;
import app.chat.ContentWebViewClient;
import app.chat.ListenerRegistry;

/**
 * The Trading Academy: the bundled page from assets/academy/, served under
 * https://academy.app.example/ by ContentWebViewClient mode 0. The page's back() (AcademyJsBridge)
 * and the back key (ListenerRegistry type 0) close it.
 */
public final class AcademyActivity extends ComponentActivity {
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ContentWebViewClient(this, 0));
        // The page looks the bridge up under this name (BRIDGE_NAMES in academy.html).
        webView.addJavascriptInterface(new AcademyJsBridge(this), "AcademyBridge");
        setContentView(webView);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webView, new f_2(5));
        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this, 0));
        webView.loadUrl("https://academy.app.example/academy.html");
    }
}

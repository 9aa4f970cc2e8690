package app.chat;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.cyvenor.qingchat.AcademyActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Mode 0 serves the academy page, mode 1 a single web section with a TextView error label, and
 * mode 2 the live player.
 */
public final class ContentWebViewClient extends WebViewClient {
  public final int mode;
  public final KeyEvent.Callback target;
  public ContentWebViewClient(KeyEvent.Callback target,int mode){this.mode=mode;this.target=target;}
  @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
    switch(mode){
      // All navigation is blocked; content arrives only through shouldInterceptRequest.
      case 0:return true;
      // Only the configured origin's scheme, exact host and port, with a path under /home/ai/, may
      // load. Everything else is refused.
      case 1:Uri u=r.getUrl(),o=Uri.parse(ApiClient.origin()); return !o.getScheme().equals(u.getScheme())||!o.getHost().equals(u.getHost())||u.getPort()!=o.getPort()||!u.getPath().startsWith("/home/ai/");
      // Main-frame navigation is allowed only to the player's own URL or about:blank. Subframes
      // are never blocked.
      default:if(r.isForMainFrame()){LivePlayerView p=(LivePlayerView)target;String s=r.getUrl().toString();return !p.url.equals(s)&&!"about:blank".equals(s);}return false;
    }
  }
  // Serves only the bundled academy page and its images; every other request gets an empty 404
  @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){if(mode!=0)return super.shouldInterceptRequest(v,r);String path=r.getUrl().getPath();if("https".equals(r.getUrl().getScheme())&&"academy.app.example".equals(r.getUrl().getHost())&&("/academy.html".equals(path)||"/academy-hero.png".equals(path)||"/academy-reference.png".equals(path)))try{return new WebResourceResponse(path.endsWith(".html")?"text/html":"image/png","UTF-8",((AcademyActivity)target).getAssets().open("academy"+path));}catch(IOException ignored){}return new WebResourceResponse("text/plain","UTF-8",404,"Not found",Collections.<String,String>emptyMap(),new ByteArrayInputStream(new byte[0]));}
  @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError error){
    if(mode==2){
      if(r.isForMainFrame()){LivePlayerView p=(LivePlayerView)target;
        // The fallback page appears only while the player is running, neither suspended nor
        // released. Its base URL is the player URL, so the reconnect link passes the check above.
        if(!p.suspended&&!p.released)p.loadDataWithBaseURL(p.url,"<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'><body style='background:#001c17;color:white;text-align:center;font:14px sans-serif;padding:24px'>直播连接暂时中断<br><br><a style='color:#a9e3c5' href='"+p.url+"'>重新连接</a></body>","text/html","UTF-8",null);}
      return;
    }
    // Only main-frame failures show the error label; failed subresources are ignored.
    if(mode==1){if(r.isForMainFrame())((TextView)target).setVisibility(View.VISIBLE);return;}
    super.onReceivedError(v,r,error);
  }
  @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse response){
    if(mode==1){if(r.isForMainFrame())((TextView)target).setVisibility(View.VISIBLE);return;}
    super.onReceivedHttpError(v,r,response);
  }
}

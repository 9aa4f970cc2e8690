package app.chat;

import android.webkit.JavascriptInterface;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.AcademyActivity;

public final class AcademyJsBridge {
    public final AcademyActivity activity;

    /**
     * The activity is kept so the bridge can post work onto its UI thread when page script calls
     * back().
     */
    public AcademyJsBridge(AcademyActivity activity) {
        this.activity = activity;
    }

    // Called from JavaScript off the UI thread; the work is posted to the UI thread.
    @JavascriptInterface
    public void back() {
        activity.runOnUiThread(new TaskDispatcher(9, this));
    }
}

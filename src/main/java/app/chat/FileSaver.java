/*
 * Starts saving a remote file into a document the user picks. saveFile checks the URL, keeps it in
 * pendingUrl and launches the system create-document picker with request code 201. pendingUrl,
 * together with the saving and closed flags, lets at most one save start at a time.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileSaver {
    public final NativeChatActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile HttpURLConnection connection;
    public volatile boolean saving, closed;
    public String pendingUrl;

    public FileSaver(NativeChatActivity activity) { this.activity = activity; }

    public void saveFile(String url, String mime) {
        // Only one save runs at a time. It is refused while a URL awaits its destination, while a
        // copy is running, or once the saver is closed.
        if (closed || saving || pendingUrl != null) {
            Toast.makeText(activity, "请等待当前文件保存完成", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ChatUtils.isTrustedUrl(url)) {
            Toast.makeText(activity, "此文件暂不支持在应用内保存", Toast.LENGTH_LONG).show();
            return;
        }
        pendingUrl = url;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime == null || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? "application/octet-stream" : mime);
        intent.putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, null, mime));
        try { activity.startActivityForResult(intent, 201); }
        catch (ActivityNotFoundException ignored) {
            // pendingUrl is cleared when no picker exists; otherwise the guard above would refuse
            // every later save.
            pendingUrl = null;
            Toast.makeText(activity, "未找到文件保存程序", Toast.LENGTH_LONG).show();
        }
    }

}

package task;

import android.net.Uri;

import app.chat.ApiClient;
import app.chat.ChatUtils;
import app.chat.DeferredAction3;
import app.chat.FileSaver;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Background work chosen by kind; the four slots are cast per kind. 3 copies a chat file into the
 * document the user picked (saver, url, cookie, uri); 6 stores a conversation's draft and 7 its
 * newest messages in the encrypted cache (activity, userId, conversationId, value), both under the
 * user's namespace and only while that user is still signed in.
 */
public final class JsonResultRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public JsonResultRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                FileSaver saver = (FileSaver) first;
                String url = (String) second;
                String cookie = (String) third;
                Uri uri = (Uri) fourth;
                boolean saved = false;
                HttpURLConnection connection = null;
                try {
                    connection = ApiClient.openConnection3(url);
                    saver.connection = connection;
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                    if (connection.getResponseCode() != 200) throw new IOException();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = saver.activity.getContentResolver().openOutputStream(uri)) {
                        if (out == null) throw new IOException();
                        byte[] buffer = new byte[16384];
                        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
                    }
                    saved = !saver.closed;
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                    saver.connection = null;
                    saver.saving = false;
                }
                if (!saver.closed) saver.activity.runOnUiThread(new DeferredAction3(saver, saved, 0));
                return;
            }
            case 6: {
                NativeChatActivity activity = (NativeChatActivity) first;
                String userId = (String) second;
                if (userId.equals(activity.currentUserId())) {
                    activity.syncWorker.putString(userId, "draft:" + third, (String) fourth);
                }
                return;
            }
            case 7: {
                NativeChatActivity activity = (NativeChatActivity) first;
                String userId = (String) second;
                if (userId.equals(activity.currentUserId())) {
                    activity.syncWorker.putString(userId, "chat:" + third, ChatUtils.buildSyncPayload((ArrayList) fourth));
                }
                return;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}

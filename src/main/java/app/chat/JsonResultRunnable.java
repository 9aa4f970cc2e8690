package app.chat;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One runnable for several confirm and selection steps; kind fixes how the four arguments are cast.
 * Kind 2 filters the contact-card picker by its search text, 3 copies a chat file into the document
 * the user picked (saver, url, cookie, uri), 4 retries loading the share dialog's
 * conversations, 5 reloads a moment's comments after a failed page, kind 8 applies the game's limit price, 9 sends a partial close for the chosen percentage, 10
 * redraws the product picker rows for the current choice and 11 switches to the chosen product.
 * 6 stores a conversation's draft and 7 its newest messages in the encrypted cache (activity,
 * userId, conversationId, value), under the user's namespace and only while that user is signed in.
 */
public final class JsonResultRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public JsonResultRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                EditText search = (EditText) first;
                ArrayList shown = (ArrayList) second;
                MemberListAdapter adapter = (MemberListAdapter) third;
                // Rows read from shown; the adapter's own values only give the row count.
                ArrayList matches = ChatUtils.filterByKeyword(search.getText().toString(), MomentsView.toObjectList((JSONArray) fourth));
                shown.clear();
                shown.addAll(matches);
                adapter.clear();
                for (Object item : matches) {
                    adapter.add(ChatUtils.getDisplayName((JSONObject) item));
                }
                return;
            }
            case 4: {
                LiveDemoActivity activity = (LiveDemoActivity) first;
                ForwardDialog dialog = (ForwardDialog) second;
                // The retry keeps the failed load's dialog, account and flag array.
                dialog.showLoading();
                activity.api.get("/chat/conversations", new JsonResponseHandler(activity, dialog, (String) third, (boolean[]) fourth));
                return;
            }
            case 5: {
                MomentsView moments = (MomentsView) first;
                LinearLayout list = (LinearLayout) second;
                // The comments, with the failed page's retry button, load again from the start.
                list.removeAllViews();
                moments.loadComments((JSONObject) third, list, 0, (AlertDialog) fourth);
                return;
            }
            case 8: {
                TradeGameView game = (TradeGameView) first;
                EditText input = (EditText) second;
                TextView priceLabel = (TextView) third;
                AlertDialog dialog = (AlertDialog) fourth;
                String price = TradePanel.normalizeAmount(input.getText().toString());
                if (price.isEmpty()) {
                    input.setError("请输入大于 0 的价格，最多六位小数");
                    return;
                }
                // A non-empty sourceName is the limit price the next game order is sent with.
                game.sourceName = price;
                priceLabel.setText(ChatUtils.concat(new StringBuilder("限价 "), price, "   ▾"));
                dialog.dismiss();
                return;
            }
            case 9: {
                TradePanel panel = (TradePanel) first;
                int[] percents = (int[]) third;
                int[] selected = (int[]) fourth;
                panel.sendPositionOrder((JSONObject) second, "close", percents[selected[0]]);
                return;
            }
            case 10: {
                TradePanel panel = (TradePanel) first;
                LinearLayout[] rows = (LinearLayout[]) second;
                int[] selected = (int[]) third;
                FrameLayout[] marks = (FrameLayout[]) fourth;
                for (int index = 0; index < rows.length; index++) {
                    boolean chosen = index == selected[0];
                    rows[index].setBackground(panel.createBorderedBackground(-1, 14, chosen ? -16749245 : -2824486));
                    rows[index].setSelected(chosen);
                    marks[index].setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
                }
                return;
            }
            case 11: {
                TradePanel panel = (TradePanel) first;
                AlertDialog dialog = (AlertDialog) second;
                int[] products = (int[]) third;
                int[] selected = (int[]) fourth;
                dialog.dismiss();
                panel.setMode(products[selected[0]], panel.defaultLeverage);
                return;
            }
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

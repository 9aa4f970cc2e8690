/*
 * Predicate with four unrelated tests chosen by kind. Two insert an emoji into a text field and
 * report whether it went in, one matches a JSON object by id, and the last decides whether a trade
 * entry belongs in a TradePanel list.
 */
package app.chat;

import android.widget.Toast;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class ItemFilter implements Predicate {
    public final int kind;
    public final Object target;

    public ItemFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object arg) {
        switch (kind) {
            case 0: {
                LiveDemoActivity activity = (LiveDemoActivity) target;
                String emoji = (String) arg;
                // Selection ends may be -1 or reversed. Taking the min and max, clamped at 0,
                // gives an ordered range: a start of 8 and an end of 5 become 5 to 8.
                int start = Math.max(0, Math.min(activity.inputField.getSelectionStart(), activity.inputField.getSelectionEnd()));
                int end = Math.max(start, Math.max(activity.inputField.getSelectionStart(), activity.inputField.getSelectionEnd()));
                // Counts the characters left once the selection is replaced. With length 190 and
                // selection 5 to 8, remaining is 187, so a 2-unit emoji gives 189 and is allowed.
                // Lengths are in UTF-16 units.
                int remaining = activity.inputField.length() - (end - start);
                if (emoji.length() + remaining <= 200) {
                    return EmojiRenderer.insertLimited(activity.inputField, emoji);
                }
                ChatUtils.showToast(activity, "直播消息最多200字");
                return false;
            }
            case 1: {
                JSONObject target = (JSONObject) this.target;
                JSONObject peer = (JSONObject) arg;
                // Ids are compared as strings read with optString.
                return peer.optString("id").equals(target.optString("id"));
            }
            case 2: {
                NativeChatActivity activity = (NativeChatActivity) target;
                String emoji = (String) arg;
                // Here the length limit is left to insertLimited; only its false result shows the
                // toast.
                if (EmojiRenderer.insertLimited(activity.inputField, emoji)) {
                    return true;
                }
                Toast.makeText(activity, "消息最多4000字", Toast.LENGTH_SHORT).show();
                return false;
            }
            default: {
                TradePanel panel = (TradePanel) target;
                JSONObject candidate = (JSONObject) arg;
                // Only entries in state 1 pass; a missing state counts as 0 and is rejected.
                if (candidate.optInt("state", 0) != 1) {
                    return false;
                }
                // An empty orderNote means no instrument filter, so every state-1 entry passes.
                if (panel.orderNote.isEmpty()) {
                    return true;
                }
                // The symbol comes from a nested post object when there is one, else from the
                // entry itself. It is uppercased with Locale.ROOT, so classification does not
                // depend on the device language.
                JSONObject post = candidate.optJSONObject("post");
                if (post == null) {
                    post = candidate;
                }
                return panel.orderNote.equals(TradePanel.classifyInstrument(
                        post.optString("symbol").toUpperCase(Locale.ROOT)));
            }
        }
    }
}

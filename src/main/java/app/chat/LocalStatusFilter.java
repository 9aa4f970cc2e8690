/*
 * Predicate over JSONObject items that accepts an item only when it has a local_status key.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class LocalStatusFilter implements Predicate {
    @Override
    public final boolean test(Object object) {
        JSONObject it = (JSONObject) object;
        return it.has("local_status");
    }
}

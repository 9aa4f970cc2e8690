/*
 * Runnable that carries out one of three group actions for a GroupInfoPage, chosen by action and
 * driven by a JSON payload. Action 0 posts payload.id as the new owner. Action 1 copies the pinned
 * and muted flags into the local conversation, hands it to the host and re-renders. Any other
 * action deletes the member named by payload.id. Both requests go through sendPatch and complete
 * in a GroupActionRunnable with code 0.
 */
package app.chat;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupActionTask implements Runnable {
    public final int action;
    public final GroupInfoPage model;
    public final JSONObject payload;

    public GroupActionTask(GroupInfoPage member, JSONObject view, int action) {
        this.action = action;
        this.model = member;
        this.payload = view;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                GroupInfoPage controller = this.model;
                controller.sendPatch("POST", ChatUtils.concat(new StringBuilder("/chat/groups/"), controller.groupId, "/owner"), ApiClient.jsonOf("userId", this.payload.optString("id")), new GroupActionRunnable(controller, 0));
                break;
            }
            case 1: {
                JSONObject payload = this.payload;
                GroupInfoPage controller = this.model;
                JSONObject conversation = controller.conversation;
                try {
                    // Flags are stored as 1 or 0, and a missing flag reads as false and becomes 0.
                    // A JSONException is swallowed, which keeps any flag already written.
                    conversation.put("pinned", payload.optBoolean("pinned") ? 1 : 0);
                    conversation.put("muted", payload.optBoolean("muted") ? 1 : 0);
                } catch (JSONException unused) {
                }
                // The host receives the updated object before the page redraws.
                controller.host.accept(conversation);
                controller.render();
                break;
            }
            default: {
                GroupInfoPage controller = this.model;
                // The member id is URI-encoded because it becomes a path segment.
                controller.sendPatch("DELETE", "/chat/groups/" + controller.groupId + "/members/" + Uri.encode(this.payload.optString("id")), null, new GroupActionRunnable(controller, 0));
                break;
            }
        }
    }
}

/*
 * Click listener for a group-creation dialog with three roles chosen by kind. Kind 0 closes the
 * dialog unless a creation is in progress, kind 1 reloads contacts, and any other kind submits the
 * selected members as a new group.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;

public final class ClickHandler3 implements View.OnClickListener {
    public final int kind;
    public final GroupCreateDialog owner;

    public ClickHandler3(GroupCreateDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View clickedView) {
        switch (kind) {
            case 0:
                GroupCreateDialog groupDialog = owner;
                if (!groupDialog.creating) {
                    groupDialog.close();
                }
                break;
            case 1:
                owner.loadContacts();
                break;
            default:
                GroupCreateDialog group = owner;
                LinkedHashMap selected = group.selected;
                // Submitting needs a usable dialog, no creation already running and at least one
                // selected member; otherwise the click does nothing.
                if (!group.isAvailable() || group.creating || selected.isEmpty()) {
                    return;
                }
                // Setting creating before the request is sent blocks a second submit and the close
                // button.
                group.creating = true;
                Dialog dialog = group.dialog;
                if (dialog != null) {
                    dialog.setCancelable(false);
                }
                group.searchInput.setEnabled(false);
                group.refreshSelection();
                JSONArray members = new JSONArray();
                // selected is a LinkedHashMap, so member ids are sent in the order they were
                // picked.
                for (String id : (Set<String>) selected.keySet()) {
                    members.put(id);
                }
                // The request carries kind group, a fixed default title and the member ids.
                // ResultDispatcher kind 7 handles the response and receives the same members
                // array.
                group.api.post("POST", "/chat/conversations",
                        ApiClient.jsonOf("kind", "group", "title", "新群聊", "members", members),
                        new ResultDispatcher(group, members, 7));
        }
    }
}

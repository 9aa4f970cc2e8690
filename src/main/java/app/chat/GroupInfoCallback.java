/*
 * Receives JSON replies for a GroupAnnouncementPanel. Kind 0 handles group details and the pinned
 * announcement header, and other kinds handle recent messages that mention the user. Each callback
 * keeps the request number it was created with. It drops the reply when the panel is no longer
 * available or when a newer request has replaced it: kind 0 compares against requestId, other
 * kinds against count. On success, kind 0 hands the group object to the panel's listener before
 * updating the header, while the mention branch filters messages into a selection dialog.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupInfoCallback implements JsonCallback {
    public final int kind;
    public final GroupAnnouncementPanel owner;
    public final int index;

    public GroupInfoCallback(GroupAnnouncementPanel owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onResult(JSONObject data, Exception error) {
        switch (kind) {
            case 0: {
                GroupAnnouncementPanel announcement = owner;
                TextView textView = announcement.announcementText;
                View view2 = announcement.header;
                GroupAnnouncementPanel state = announcement;
                if (!state.isAvailable()) {
                    break;
                }
                // A stale reply is dropped: once another load starts, requestId moves on and this
                // index no longer matches.
                if (this.index != state.requestId) {
                    break;
                }
                // On failure the header is made visible (0 is VISIBLE) with an error text, and its
                // click goes to MentionSearchClickListener kind 1.
                if (error != null) {
                    textView.setText("\u7fa4\u8d44\u6599\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5");
                    view2.setVisibility(0);
                    view2.setOnClickListener(new MentionSearchClickListener(announcement, 1));
                    break;
                }
                JSONObject group = data.optJSONObject("group");
                if (group == null) {
                    break;
                }
                JSONObject preferences = data.optJSONObject("preferences");
                // Names are shown unless a preferences object exists and sets showNames to false;
                // a missing preferences object keeps the default of true.
                state.showNames = preferences == null || preferences.optBoolean("showNames", true);
                state.listener.accept(group);
                String announcementText = ApiClient.optStringOrEmpty("announcement", group);
                // The header is hidden (8 is GONE) when the announcement is empty or not pinned,
                // so showing it needs both text and announcementPinned=true.
                view2.setVisibility((announcementText.isEmpty() || !group.optBoolean("announcementPinned")) ? 8 : 0);
                textView.setText("\u7fa4\u516c\u544a\uff1a" + announcementText);
                view2.setContentDescription("\u7fa4\u516c\u544a\uff1a" + announcementText);
                view2.setOnClickListener(new ActionClickListener5(announcement, announcementText, 16));
                break;
            }
            default: {
                GroupAnnouncementPanel mentions = owner;
                TextView view = mentions.mentionButton;
                GroupAnnouncementPanel state2 = mentions;
                if (!state2.isAvailable()) {
                    break;
                }
                if (this.index != state2.count) {
                    break;
                }
                // The loading flag and the button are reset before the error check, so the button
                // is usable again whether or not the request failed.
                mentions.loading = false;
                view.setEnabled(true);
                view.setText("@  @\u6211  \u2303");
                if (error != null) {
                    mentions.showTextDialog("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002");
                    break;
                }
                JSONArray optJSONArray = data.optJSONArray("messages");
                ArrayList arrayList = new ArrayList();
                if (optJSONArray != null) {
                    // Walks the array from the last element to the first, so the dialog lists
                    // mentions in the reverse of the server's order. Null entries and messages
                    // that isMentioned rejects are skipped.
                    for (int i2 = optJSONArray.length() - 1; i2 >= 0; i2--) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(i2);
                        if (optJSONObject != null && GroupAnnouncementPanel.isMentioned(mentions.groupName, optJSONObject)) {
                            arrayList.add(optJSONObject);
                        }
                    }
                }
                // When no message matches, the mention bar is hidden as well as a notice being
                // shown.
                if (arrayList.isEmpty()) {
                    mentions.mentionBar.setVisibility(8);
                    mentions.showTextDialog("\u63d0\u53ca\u6211\u7684\u6d88\u606f", "\u6682\u65e0\u53ef\u67e5\u770b\u7684\u63d0\u53ca\u6d88\u606f\u3002");
                    break;
                }
                int size = arrayList.size();
                String[] strArr = new String[size];
                for (int i = 0; i < size; i++) {
                    JSONObject ref = (JSONObject) arrayList.get(i);
                    String optString = ref.optString("body");
                    StringBuilder sb = new StringBuilder(ref.optString("sender_name"));
                    sb.append("：");
                    // Each row is sender_name, a full-width colon, then the body. A body longer
                    // than 65 characters is cut to its first 65 plus an ellipsis, so a
                    // 100-character body becomes 65 characters followed by '…'.
                    if (optString.length() > 65) {
                        optString = optString.substring(0, 65) + "…";
                    }
                    strArr[i] = sb.append(optString).toString();
                }
                // Any earlier dialog is dismissed, so mentions.dialog holds only one. A tapped row
                // goes to DialogChoiceListener kind 5 together with the same filtered list.
                Dialog alertDialog = mentions.dialog;
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                mentions.dialog = new AlertDialog.Builder(mentions.activity).setTitle("最近提及我的消息").setItems(strArr, new DialogChoiceListener(mentions, arrayList, 5)).setNegativeButton("关闭", null).show();
                break;
            }
        }
    }
}

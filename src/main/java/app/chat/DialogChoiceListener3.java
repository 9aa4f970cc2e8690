/*
 * Handles a dialog item click by casting three untyped captured objects in a way that depends on
 * the mode. The modes pick an item for a group info callback, save a chat background color, choose
 * between two runnables, or send a label's checked members. Each caller must pass the types its
 * mode casts to, or the click throws ClassCastException.
 */
package app.chat;

import android.content.DialogInterface;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogChoiceListener3 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogChoiceListener3(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                // Mode 0 uses which as an index into items, so the list must be in the same order
                // as the dialog's entries.
                GroupInfoPage owner = (GroupInfoPage) this.first;
                if (owner.isAlive()) {
                    Consumer<JSONObject> callback = (Consumer) this.second;
                    ArrayList<JSONObject> items = (ArrayList) this.third;
                    callback.accept(items.get(which));
                }
                return;
            case 1:
                NativeChatActivity owner1 = (NativeChatActivity) this.first;
                String conversationId = (String) this.second;
                String mode = (String) this.third;
                int[] palette = {0xFFF5F8F6, 0xFFEDF5E9, 0xFFF0F1F2, 0xFFFAF4E9};
                // which indexes the four fixed colors, so the dialog can offer no more than four
                // entries; for example, which 2 gives 0xFFF0F1F2.
                int color = palette[which];
                // The color is stored in a preferences file named after the conversation id, under
                // the key held in the third object, and then applied to the list if there is one.
                owner1.getSharedPreferences("chat-background-" + conversationId, 0).edit()
                        .putInt(mode, color).apply();
                if (owner1.messageList != null) {
                    owner1.messageList.setBackgroundColor(color);
                }
                return;
            case 2:
                VideoPlayer owner2 = (VideoPlayer) this.first;
                Runnable playback = (Runnable) this.second;
                Runnable alternative = (Runnable) this.third;
                // Choice 0 runs the first runnable and any other choice runs the second, in both
                // cases after the player is paused.
                Runnable chosen = which != 0 ? alternative : playback;
                owner2.pause();
                chosen.run();
                return;
            default:
                ContactLabelsPage owner3 = (ContactLabelsPage) this.first;
                boolean[] checked = (boolean[]) this.second;
                JSONObject label = (JSONObject) this.third;
                JSONArray selected = new JSONArray();
                // checked[i] maps to members.get(i), so checked must not be longer than members.
                for (int index = 0; index < checked.length; ++index) {
                    if (checked[index]) {
                        selected.put(((JSONObject) owner3.members.get(index)).optString("id"));
                    }
                }
                // The label's name is sent as both from and name.
                owner3.postLabels("PUT",
                        ApiClient.jsonOf("from", label.optString("name"), "name", label.optString(
                                "name"),
                                "userIds", selected));
                return;
        }
    }
}

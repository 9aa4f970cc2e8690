/*
 * Runs one group action with the text of an input field, chosen by action. Code 0 loads messages
 * matching the trimmed text, code 1 saves the text as the nickname in the group's preferences, and
 * any other code dissolves the group.
 */
package app.chat;

import android.widget.EditText;

public final class GroupEditTask implements Runnable {
    public final int action;
    public final GroupInfoPage owner;
    public final EditText input;

    public GroupEditTask(GroupInfoPage owner, EditText input, int action) {
        this.action = action;
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GroupInfoPage owner = this.owner;
                owner.loadMessages(false, this.input.getText().toString().trim(), 9007199254740991L);
                break;
            case 1:
                GroupInfoPage owner2 = this.owner;
                owner2.sendPatch("PATCH", ChatUtils.concat(new StringBuilder("/chat/groups/"), owner2.groupId, "/preferences"), ApiClient.jsonOf("nickname", ChatUtils.textOf(this.input)), new GroupActionRunnable(owner2, 0));
                break;
            default:
                EditText editText = this.input;
                String title = editText.getText().toString();
                GroupInfoPage owner3 = this.owner;
                // Dissolving needs the typed text to equal the current group title exactly,
                // without trimming. A mismatch only puts an error on the field and sends nothing.
                if (!title.equals(owner3.group.optString("title"))) {
                    editText.setError("群名不匹配");
                } else {
                    owner3.sendPatch("POST", ChatUtils.concat(new StringBuilder("/chat/groups/"), owner3.groupId, "/dissolve"), ApiClient.jsonOf("title", title), new GroupActionRunnable(owner3, 1));
                }
                break;
        }
    }

}

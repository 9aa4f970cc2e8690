/*
 * Handles taps in the chat screen according to action. Action 0 sets the filter tab and reloads
 * messages. Action 1 runs the bulk operation named by argument on the selected messages. Any other
 * action opens a search dialog, limited to contacts when argument is "联系人". Bulk operations
 * collect selected messages by id, then do one of three things: forward opens the forward dialog
 * directly, while delete and favorite first show a confirm dialog whose positive button hands the
 * list and the captured ids to SendOnClick.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Generic click listener dispatching on an integer action id.
 */
public final class ChatMenuClickListener2 implements View.OnClickListener {
    public final int action;
    public final NativeChatActivity activity;
    public final String argument;

    public ChatMenuClickListener2(int action, NativeChatActivity activity, String argument) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        String argument = this.argument;
        NativeChatActivity activity = this.activity;
        switch (action) {
            case 0: // apply a message filter
                activity.tabFilter = argument;
                activity.renderFilterTabs();
                // refreshMessages(true) reloads under the new filter value just stored in
                // tabFilter.
                activity.refreshMessages(true);
                // The toast is shown for every filter except "all", because only already loaded
                // messages are filtered.
                if (!argument.equals("all")) activity.toast("筛选已加载消息；可点查看更早消息，或右上角查看全部文件");
                return;
            case 1: // bulk message actions (forward/delete/favorite)
                // Ignores taps while an earlier selection operation is still being processed.
                if (activity.processingSelection) return;
                ArrayList list = new ArrayList();
                ArrayList list1 = activity.messages;
                int size = list1.size();
                // Selected messages keep the order of activity.messages, not the order in which
                // they were selected. Ids in selectedIds with no matching message are dropped.
                for (int i1 = 0; i1 < size; i1++) {
                    JSONObject message = (JSONObject) list1.get(i1);
                    if (activity.selectedIds.contains(message.optString("id"))) list.add(message);
                }
                if (list.isEmpty()) {
                    activity.toast("请先选择消息");
                    return;
                }
                String menu = argument;
                boolean rescan = true;
                // Delete skips this check. rescan becomes false only when every message passes
                // ChatUtils.isRecallableMessage. With three messages where the second fails, the
                // toast fires at i=1, rescan stays true, and the method returns.
                if (!menu.equals("删除")) {
                    int size2 = list.size();
                    int i = 0;
                    while (true) {
                        if (i >= size2) rescan = false;
                        else {
                            if (ChatUtils.isRecallableMessage((JSONObject) list.get(i))) {
                                i++;
                                continue;
                            }
                            activity.toast("撤回提示和通话记录不能转发或收藏，请取消选择");
                        }
                        break;
                    }
                    if (rescan) return;
                }
                String chatId = activity.currentUserId();
                String conversationId = activity.currentConversationId();
                // The user id, the conversation id and sessionGeneration are captured now, at tap
                // time, and passed to SendOnClick.
                int position = activity.sessionGeneration;
                if (menu.equals("转发")) {
                    activity.showForwardDialog(list, true);
                    return;
                }
                AlertDialog.Builder menu1 = new AlertDialog.Builder(activity);
                if (menu.equals("删除")) {
                    // Example: 3 selected messages gives "仅删除你自己的这3条记录，对方记录不受影响。"
                    StringBuilder builder = new StringBuilder("仅删除你自己的这");
                    builder.append(list.size());
                    builder.append("条记录，对方记录不受影响。");
                    // The positive button is labelled with the operation name, and SendOnClick
                    // receives that same string.
                    menu1.setMessage(builder.toString()).setNegativeButton("取消", null).setPositiveButton(menu, new SendOnClick(activity, menu, list, conversationId, chatId, position)).show();
                    return;
                }
                StringBuilder builder = new StringBuilder("收藏所选");
                builder.append(list.size());
                builder.append("条消息？");
                menu1.setMessage(builder.toString()).setNegativeButton("取消", null).setPositiveButton(menu, new SendOnClick(activity, menu, list, conversationId, chatId, position)).show();
                return;
            default: // search chat/contacts
                boolean contactsOnly = argument.equals("联系人");
                EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setTextSize(16.0F);
                String hint = "搜索联系人";
                if (!contactsOnly) hint = "搜索会话、联系人或群组";
                input.setHint(hint);
                // Prefill with the current search text: the contact search box's when searching
                // contacts, otherwise the conversation search query.
                CharSequence searchText;
                if (contactsOnly && activity.contactPicker != null) searchText = activity.contactPicker.searchBox.getText();
                else searchText = activity.searchKeyword;
                input.setText(searchText);
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                // The input hint was already set above. The title reuses hint, which stays "搜索联系人"
                // for contacts and otherwise becomes "搜索会话".
                if (!contactsOnly) hint = "搜索会话";
                // Both handlers receive contactsOnly, and DialogClickHandler also receives input
                // so it can read the text the user typed.
                dlg.setTitle(hint).setView(input).setNegativeButton("取消", null).setNeutralButton("清除搜索", new ClearConfirmListener(activity, contactsOnly)).setPositiveButton("搜索", new DialogClickHandler(activity, contactsOnly, input)).show();
        }
    }
}

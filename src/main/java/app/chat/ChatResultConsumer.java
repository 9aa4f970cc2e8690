/*
 * Receives a result for one of two flows, chosen by which constructor built the object. Kind 0
 * applies a conversation-menu choice for chatId, and kind 1 starts an image pick for a trade
 * panel. The constructors differ only by argument order and type.
 */
package app.chat;

import android.app.AlertDialog;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ChatResultConsumer implements Consumer {
    public final int kind;
    public final NativeChatActivity activity;
    public final Object data;
    public final String chatId;

    public ChatResultConsumer(NativeChatActivity activity, String chatId, JSONObject data) {
        kind = 0;
        this.activity = activity;
        this.chatId = chatId;
        this.data = data;
    }

    public ChatResultConsumer(NativeChatActivity activity, TradePanel data, String chatId) {
        kind = 1;
        this.activity = activity;
        this.data = data;
        this.chatId = chatId;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 0: {
                JSONObject conversation = (JSONObject) data;
                String action = (String) result;
                String convId = activity.currentUserId();
                // Ignored once another chat is open or a cursor is pending
                if (!chatId.equals(convId) || activity.currentConversation != null) return;
                // Deleting asks for confirmation first, with ChatDialogClickListener kind 1
                // carrying the conversation and action; any other choice is applied at once.
                if (action.equals("删除该聊天")) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("删除该聊天？")
                            .setMessage("将清理你自己的聊天记录，对方的记录不受影响。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", new ChatDialogClickListener(activity, conversation, chatId, action, 1))
                            .show();
                } else {
                    activity.applyConversationAction(chatId, action, conversation);
                }
                break;
            }
            default: {
                TradePanel tradePanel = (TradePanel) data;
                Consumer uploadConsumer = (Consumer) result;
                activity.uriCallback = new ActionConsumer3(activity, tradePanel, chatId, uploadConsumer, 2);
                activity.contactLauncher.launch(new String[]{"image/*"});
            }
        }
    }
}

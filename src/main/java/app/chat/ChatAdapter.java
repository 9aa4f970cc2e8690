package app.chat;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * The chat activity's list adapter: conversation rows on the home page, or the open
 * conversation's messages when messageMode is set. Lists are handed in through the differ.
 */
public final class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    public final NativeChatActivity activity;
    public final boolean messageMode;
    public final Context context;
    public final AsyncListDiffer<JSONObject> differ;

    public ChatAdapter(NativeChatActivity activity, boolean messageMode) {
        this.activity = activity;
        this.messageMode = messageMode;
        this.context = activity;
        this.differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<JSONObject>() {
            @Override
            public boolean areItemsTheSame(JSONObject oldItem, JSONObject newItem) {
                return ChatUtils.getConversationKey(oldItem).equals(ChatUtils.getConversationKey(newItem));
            }

            @Override
            public boolean areContentsTheSame(JSONObject oldItem, JSONObject newItem) {
                return oldItem.toString().equals(newItem.toString());
            }
        });
    }

    @Override
    public final int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public final MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new MessageViewHolder(row);
    }

    @Override
    public final void onBindViewHolder(MessageViewHolder holder, int position) {
    }
}

package app.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of the chat list: a conversation row, or a message with its bubble. The views a row
 * lacks stay null.
 */
public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public View rowView;
    public View bubble;
    public TextView contentView;
    public View voiceView;
    public View unheardDot;
    public TextView actionView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        rowView = itemView;
    }
}

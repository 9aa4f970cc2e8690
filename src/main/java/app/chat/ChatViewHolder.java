package app.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds no state beyond what RecyclerView.ViewHolder keeps.
 */
public final class ChatViewHolder extends RecyclerView.ViewHolder {
    public ChatViewHolder(View root) {
        super(root);
    }
}

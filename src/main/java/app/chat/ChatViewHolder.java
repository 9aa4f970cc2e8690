package app.chat;

import android.view.View;

import widget.BaseViewHolder;

/**
 * Holds no state beyond what BaseViewHolder keeps.
 */
public final class ChatViewHolder extends BaseViewHolder {
    public ChatViewHolder(View root) {
        super(root);
    }
}

/*
 * Forwards a list click to ForwardDialog.onChatClicked with the JSONObject at that position in
 * filteredChats. This assumes the adapter shows filteredChats in the same order.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

public final class ConversationClickListener implements AdapterView.OnItemClickListener {
    public final ForwardDialog owner;

    public ConversationClickListener(ForwardDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
        owner.onChatClicked((JSONObject) owner.filteredChats.get(position));
    }
}

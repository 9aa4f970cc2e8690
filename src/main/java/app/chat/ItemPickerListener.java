/*
 * Completes a pick from a dialog list: the tapped row's position selects a JSON object from the
 * items list, the dialog is closed, and the object goes to the callback.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ItemPickerListener implements AdapterView.OnItemClickListener {
    public final ArrayList items;
    public final AlertDialog dialog;
    public final ChatActionConsumer callback;

    public ItemPickerListener(ArrayList items, AlertDialog dialog, ChatActionConsumer callback) {
        this.items = items;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The position is used directly as a list index, so the dialog's rows must be in the same
        // order as items.
        JSONObject item = (JSONObject) this.items.get(position);
        // The dialog closes before the callback runs, so anything the callback shows appears after
        // it.
        this.dialog.dismiss();
        this.callback.accept(item);
    }
}

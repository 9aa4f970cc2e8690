package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Click handler for a row: it takes the label out of the container first, then passes the row's
 * json, timestamp and dialog to the owner's removeRow.
 */
public final class RowRemover implements View.OnClickListener {
    public final MomentsView owner;
    public final LinearLayout container;
    public final TextView label;
    public final JSONObject json;
    public final long timestamp;
    public final AlertDialog dialog;

    public RowRemover(MomentsView owner, LinearLayout container, TextView label, JSONObject json, long timestamp, AlertDialog dialog) {
        this.owner = owner;
        this.container = container;
        this.label = label;
        this.json = json;
        this.timestamp = timestamp;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        container.removeView(label);
        owner.loadComments(json, container, timestamp, dialog);
    }
}

package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Click handler for a comment list's "load more" label: it takes the label out of the container
 * first, then loads the moment's comments after the given cursor into the same container.
 */
public final class MoreCommentsListener implements View.OnClickListener {
    public final MomentsView owner;
    public final LinearLayout container;
    public final TextView label;
    public final JSONObject moment;
    public final long cursor;
    public final AlertDialog dialog;

    public MoreCommentsListener(MomentsView owner, LinearLayout container, TextView label, JSONObject moment, long cursor, AlertDialog dialog) {
        this.owner = owner;
        this.container = container;
        this.label = label;
        this.moment = moment;
        this.cursor = cursor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        container.removeView(label);
        owner.loadComments(moment, container, cursor, dialog);
    }
}

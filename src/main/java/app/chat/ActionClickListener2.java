/*
 * Routes a click on a contact-labels control to a ContactLabelsPage action picked by the mode
 * given at construction. Mode 0 closes the page, and modes 1 and 3 open the label editor with no
 * label. Mode 2 shows a picker of the existing label names. Any other mode reloads the page.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int mode;
    public final ContactLabelsPage page;

    public ActionClickListener2(ContactLabelsPage page, int mode) {
        this.mode = mode;
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.page.close();
                return;
            case 1:
                this.page.editLabel(null);
                return;
            case 2:
                ContactLabelsPage page = this.page;
                // The picker is built only while the page is active and not busy; otherwise the
                // click does nothing.
                if (page.isActive() && !page.busy) {
                    // Without any labels there is nothing to manage, so go straight to creating one
                    if (page.labels.isEmpty()) {
                        page.editLabel(null);
                        return;
                    }
                    int l = page.labels.size();
                    String[] names = new String[l];
                    for (int i = 0; i < l; i++) {
                        // optString returns a default instead of throwing when a label lacks a
                        // name, so every label gets an entry and dialog item i stays aligned with
                        // page.labels index i.
                        names[i] = ((JSONObject) page.labels.get(i)).optString("name");
                    }
                    // Taps on an item go to DialogClickListener in mode 14 with the page. The
                    // cancel button has no listener, so it only dismisses the dialog.
                    page.showDialog(new AlertDialog.Builder(page.activity).setTitle("管理标签").setItems(names, new DialogClickListener(14, page)).setNegativeButton("取消", null).create());
                    return;
                }
                return;
            case 3:
                this.page.editLabel(null);
                return;
            default:
                this.page.reload();
                return;
        }
    }
}

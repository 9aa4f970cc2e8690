/*
 * Click handler for a help screen's buttons. Mode 0 closes the screen. Any other mode switches the
 * FAQ list to show every entry.
 */
package app.chat;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final HelpScreen owner;
    public final int mode;

    /**
     * @param mode 0 = close, otherwise show all
     */
    public DialogButtonListener(HelpScreen owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                HelpScreen helpScreen = owner;
                helpScreen.close();
                break;
            }
            default: {
                HelpScreen helpScreen = owner;
                helpScreen.showAll = true;
                // The category is cleared together with setting showAll before refreshFaqList
                // rebuilds the list.
                helpScreen.category = "";
                helpScreen.refreshFaqList();
                break;
            }
        }
    }
}

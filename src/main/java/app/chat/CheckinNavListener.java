/*
 * Maps a button index to a CheckinView action: indexes 1 and 4 open "history", 2 and 3 call claim,
 * and 0 or any other index opens "checkin".
 */
package app.chat;

import android.view.View;

public final class CheckinNavListener implements View.OnClickListener {
    public final int index;
    public final CheckinView owner;

    public CheckinNavListener(CheckinView owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0 -> owner.open("checkin");
            case 1, 4 -> owner.open("history");
            case 2 -> owner.claim();
            case 3 -> owner.claim();
            default -> owner.open("checkin");
        }
    }
}

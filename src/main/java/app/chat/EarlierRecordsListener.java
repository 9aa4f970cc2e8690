package app.chat;

import android.content.DialogInterface;

/**
 * The "更早记录" button of a group's history or shared-files list: loads the page before the
 * smallest seq shown, with the same mode and search text.
 */
public final class EarlierRecordsListener implements DialogInterface.OnClickListener {
    public final GroupInfoPage group;
    public final boolean full;
    public final String filter;
    public final long before;

    public EarlierRecordsListener(GroupInfoPage group, boolean full, String filter, long before) {
        this.group = group;
        this.full = full;
        this.filter = filter;
        this.before = before;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        group.loadMessages(full, filter, before);
    }
}

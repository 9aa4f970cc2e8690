/*
 * Routes a click on a group info page by its kind: 0 closes the page, 1 opens the member picker
 * titled for all members with the page's onSave callback, and any other value refreshes the group.
 */
package app.chat;

import android.view.View;

public final class ActionClickListener6 implements View.OnClickListener {
    public final int kind;
    public final GroupInfoPage page;

    public ActionClickListener6(GroupInfoPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.page.close();
                return;
            case 1:
                GroupInfoPage groupInfoPage = this.page;
                groupInfoPage.pickMember("全部成员", groupInfoPage.onSave, false);
                return;
            default:
                this.page.refreshGroup();
                return;
        }
    }
}

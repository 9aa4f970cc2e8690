/*
 * Click handler that runs a stored action only while its GroupInfoPage is alive and not busy. Taps
 * that arrive after the page is gone, or while it is busy, are dropped rather than queued.
 */
package app.chat;

import android.view.View;

public final class ActionClickListener8 implements View.OnClickListener {

    public final int type;
    public final GroupInfoPage owner;
    public final Runnable action;

    public ActionClickListener8(GroupInfoPage owner, Runnable action, int type) {
        this.type = type;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (this.type) {
            case 0:

                GroupInfoPage controller = this.owner;
                // Both type branches apply the same alive and not-busy guard before running the
                // action.
                if (controller.isAlive() && !controller.busy) {
                    this.action.run();
                    return;
                }
                return;
            default:
                GroupInfoPage controller1 = this.owner;
                if (controller1.isAlive() && !controller1.busy) {
                    this.action.run();
                    return;
                }
        }
    }
}

/*
 * Dispatches a click on the profile page by action code. Code 0 submits a ResultConsumer through
 * onResult, 1 closes the page and any other code reloads it.
 */
package app.chat;

import android.view.View;

public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final ProfilePage owner;

    public ClickActionListener(ProfilePage page, int val) {
        action = val;
        owner = page;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ProfilePage page = owner;
                // Submission is skipped while the page is inactive or already saving.
                if (page.isActive() && !page.saving)
                    page.onResult.accept(new ResultConsumer(page, 0));
                break;
            case 1:
                owner.close();
                break;
            default:
                owner.reload();
                break;
        }
    }
}

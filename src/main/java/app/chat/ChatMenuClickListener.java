/*
 * Dispatches clicks for a ProfileView by action code: 0 and 2 close it, 1 rebuilds its content,
 * and any other code requests /chat/feedback through the view's session with a ResultDispatcher.
 */
package app.chat;

import android.view.View;

public final class ChatMenuClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileView owner;

    public ChatMenuClickListener(ProfileView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View ignored) {
        switch (action) {
            case 0 -> owner.close();
            case 1 -> owner.buildContent();
            case 2 -> owner.close();
            default -> {
                var view = owner;
                view.session.get("/chat/feedback", new ResultDispatcher(view, new ProfileActionHandler(view, 0), 12));
            }
        }
    }
}

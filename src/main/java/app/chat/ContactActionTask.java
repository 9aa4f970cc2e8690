/*
 * Runnable with four actions on a ContactProfileView, chosen by type. Type 0 closes and reloads
 * the profile. Type 1 opens the remark and tag editor for friends, or shows a notice to others.
 * Type 2 opens a block-list page. Any other type fetches "/chat/me" once at a time.
 */
package app.chat;

public final class ContactActionTask implements Runnable {

    public final ContactProfileView controller;

    public final int type;

    public ContactActionTask(ContactProfileView controller, int type) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public final void run() {
        int i2 = this.type;
        ContactProfileView contactProfileView = this.controller;
        switch (i2) {
            // onClose runs before loadProfile, so the caller sees the close before the refresh
            // starts.
            case 0:
                contactProfileView.onClose.run();
                contactProfileView.loadProfile();
                return;
            case 1:
                if (contactProfileView.isFriend()) {
                    contactProfileView.navigator.accept(contactProfileView.contact);
                    return;
                } else {
                    contactProfileView.showAlert("备注与标签", "成为好友后可以设置私人备注和标签。");
                    return;
                }
            case 2:
                // Any earlier page is closed first, so at most one block page is held in
                // pendingRequest. The new page receives a type-0 task that runs when it finishes.
                BlockListPage blockPage = contactProfileView.pendingRequest;
                if (blockPage != null) {
                    blockPage.close();
                }
                (contactProfileView.pendingRequest = new BlockListPage(contactProfileView.activity, contactProfileView.api, true,
                        new FlagSupplier(7, contactProfileView), new ContactActionTask(contactProfileView, 0),
                        contactProfileView.onEvent)).show();
                return;
            default:
                // busy is set before the GET and blocks repeat taps until DialogCallback handles
                // the reply. An inactive view sends nothing.
                if (!contactProfileView.isActive() || contactProfileView.busy) {
                    return;
                }
                contactProfileView.busy = true;
                contactProfileView.api.get("/chat/me", new DialogCallback(contactProfileView, 0));
                return;
        }
    }
}

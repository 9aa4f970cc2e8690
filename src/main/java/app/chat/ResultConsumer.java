/*
 * Serves a ProfilePage: kind 0 takes a picked Uri and starts a submission, and other kinds pass
 * the value as an Exception to showError.
 */
package app.chat;

import android.net.Uri;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;
    public final ProfilePage owner;

    public ResultConsumer(ProfilePage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: {
                Uri uri = (Uri) value;
                if (uri == null) {
                    break;
                }
                ProfilePage page = owner;
                // A null Uri, an inactive page or a save already underway is ignored. saving is
                // set and the page re-rendered before the request is queued on contactPool, so a
                // second pick in the meantime is dropped.
                if (!page.isActive() || page.saving) {
                    break;
                }
                page.saving = true;
                page.render();
                ApiClient apiClient = page.api;
                apiClient.submit(apiClient.contactPool, new app.capture.SendRequest(page, uri, 3), new ResponseHandler(0, page));
                break;
            }
            default:
                ((ProfilePage) owner).showError((Exception) value);
                break;
        }
    }
}

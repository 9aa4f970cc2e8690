/*
 * Response handler for three profile requests on a ProfilePage, chosen by kind: the user profile,
 * account info and auth providers. Each branch acts only if the page is still active and its
 * request id still equals page.requestSeq, so replies to older requests are dropped.
 */
package app.chat;

import org.json.JSONObject;

public final class ProfileCallback implements JsonCallback {
    public final int kind;
    public final ProfilePage target;
    public final int requestId;

    public ProfileCallback(ProfilePage target, int requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        switch (kind) {
            case 0:
                ProfilePage page = target;
                if (page.isActive() && requestId == page.requestSeq) {
                    if (error != null) {
                        page.showError(error);
                    } else {
                        // A response without a user object leaves the current user and the loaded
                        // flag untouched and skips render.
                        JSONObject user = result.optJSONObject("user");
                        if (user != null) {
                            page.user = user;
                            page.bio = ApiClient.optStringOrEmpty("bio", result);
                            page.loaded = true;
                            page.render();
                        }
                        // The callbacks run on every successful reply and receive the newly set
                        // user, or the previous one if none came back.
                        page.callbacks.accept(page.user);
                    }
                }
                break;
            case 1:
                ProfilePage profilePage = target;
                if (profilePage.isActive() && requestId == profilePage.requestSeq) {
                    if (error == null) {
                        profilePage.accountInfo = result;
                    } else {
                        // An error clears any account info loaded before, so render shows none.
                        profilePage.accountInfo = null;
                    }
                    profilePage.render();
                }
                break;
            default:
                ProfilePage authPage = target;
                if (authPage.isActive() && requestId == authPage.requestSeq) {
                    if (error == null) {
                        // On error the previous providers object is kept; render runs in both
                        // cases.
                        authPage.authInfo = result.optJSONObject("providers");
                    }
                    authPage.render();
                }
        }
    }
}

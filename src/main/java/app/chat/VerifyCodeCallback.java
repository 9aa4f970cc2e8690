/*
 * Handles two phone-binding replies for ProfilePage. Mode 0 ends a bind: success closes the dialog
 * and reloads, and failure shows the error. Other modes follow a code request: success starts a
 * 60-second resend cooldown, and failure shows the error. Both modes first clear the saving and
 * busy states.
 */
package app.chat;

import android.os.SystemClock;

import org.json.JSONObject;

public final class VerifyCodeCallback implements JsonCallback {

    public final int mode;

    public final ProfilePage controller;

    public final PhoneBindDialog dialog;

    public VerifyCodeCallback(ProfilePage controller,
                              PhoneBindDialog dialog, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(JSONObject response, Exception exception) {
        ProfilePage profilePage = this.controller;
        switch (mode) {
            case 0:
                // On an inactive page, saving stays true and the dialog stays busy.
                if (!profilePage.isActive()) {
                    return;
                }
                profilePage.saving = false;
                PhoneBindDialog phoneBindDialog = this.dialog;
                phoneBindDialog.setBusy(false);
                if (exception != null) {
                    // A null exception message falls back to a fixed error text. Status flag true
                    // marks it as an error.
                    phoneBindDialog.setStatus(exception.getMessage() == null ? "操作失败，请重试" : exception.getMessage(), true);
                    return;
                } else {
                    phoneBindDialog.dismiss();
                    profilePage.reload();
                    return;
                }
            default:
                if (!profilePage.isActive()) {
                    return;
                }
                profilePage.saving = false;
                PhoneBindDialog phoneBindDialog2 = this.dialog;
                phoneBindDialog2.setBusy(false);
                if (exception != null) {
                    phoneBindDialog2.setStatus(exception.getMessage() == null ? "操作失败，请重试" : exception.getMessage(), true);
                    return;
                } else {
                    // elapsedRealtime is monotonic, so the 60 000 ms cooldown ignores wall-clock
                    // changes. The same deadline is stored in the page's loadedAt.
                    phoneBindDialog2.cooldownUntil = profilePage.loadedAt = SystemClock.elapsedRealtime() + 60000L;
                    // Pending ticks are removed before the countdown runs at once. This keeps two
                    // countdown chains from running side by side.
                    phoneBindDialog2.handler.removeCallbacks(phoneBindDialog2.countdownTask);
                    phoneBindDialog2.countdownTask.run();
                    phoneBindDialog2.setStatus("验证码已发送，5 分钟内有效。", false);
                    return;
                }
        }
    }
}

/*
 * Handles a JSON reply for five screens; the mode decides how the five captured objects are cast
 * and used. The modes finish a password change, continue a session through device unregistration,
 * store a transcription result, finish a withdrawal request, or fill in a video preview. Most
 * modes first check that their page, user or row is still current and return early if not, so late
 * replies change nothing. The second constructor fixes mode 3 and fills the slots that mode reads.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MultiCallback implements JsonCallback {
    public final int mode;
    public final Object target;
    public final Object dialog;
    public final Object input;
    public final Object positive;
    public final Object negative;

    public MultiCallback(Object target, Object dialog, Object input, Object positive, Object negative, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
        this.input = input;
        this.positive = positive;
        this.negative = negative;
    }

    @Override
    public final void onResult(JSONObject json, Exception exception) {
        Object target = this.target;
        Object dialog = this.dialog;
        Object input = this.input;
        Object positive = this.positive;
        Object negative = this.negative;
        switch (mode) {
            case 0:
                ProfilePage page = (ProfilePage) target;
                AlertDialog alert = (AlertDialog) dialog;
                if (!page.isActive()) {
                    return;
                }
                page.saving = false;
                // Button -1 is DialogInterface.BUTTON_POSITIVE. It is re-enabled on both outcomes,
                // while the three fields are cleared only on success.
                alert.getButton(-1).setEnabled(true);
                if (exception != null) {
                    page.showError(exception);
                    return;
                }
                ((EditText) input).setText("");
                ((EditText) positive).setText("");
                ((EditText) negative).setText("");
                alert.dismiss();
                page.showAlert("密码已修改", "其他设备需要使用新密码重新登录。");
                return;
            case 1:
                NativeChatActivity owner = (NativeChatActivity) target;
                String key = (String) dialog;
                Consumer<Exception> complete = (Consumer) input;
                String accessToken = (String) positive;
                String cursor = (String) negative;
                if (owner.isDestroyed() || !key.equals(owner.currentUserId())) {
                    return;
                }
                // On error, busy is cleared and complete receives the exception. On success,
                // ChatSessionCallback gets the reply and both captured strings.
                if (exception != null) {
                    owner.busy = false;
                    complete.accept(exception);
                    return;
                }
                UserSession.unregisterDevice(owner, owner.api,
                        new ChatSessionCallback(owner, key, complete, json, accessToken, cursor));
                return;
            case 2:
                NativeChatActivity owner1 = (NativeChatActivity) target;
                String responseConversationId = (String) dialog;
                String responseKey = (String) input;
                String errorCode = (String) positive;
                String requestConversationId = (String) negative;
                HashMap<String, String> translations = owner1.transcribeStates;
                HashMap<String, String> errors = owner1.transcribeErrors;
                // The id leaves transcribing before the user check, so even a stale reply ends the
                // in-progress state.
                owner1.transcribing.remove(responseConversationId);
                if (!responseKey.equals(owner1.currentUserId())) {
                    return;
                }
                if (exception != null) {
                    // The error map is cleared completely at 100 entries before the new error is
                    // added, so it never goes above 100.
                    if (errors.size() >= 100) {
                        errors.clear();
                    }
                    errors.put(responseConversationId, exception.getMessage());
                } else {
                    // Evict the oldest entry once the cache is full.
                    if (translations.size() >= 100) {
                        translations.remove(translations.keySet().iterator().next());
                    }
                    translations.put(responseConversationId, json.optString("text"));
                }
                // The row is refreshed with the fourth and fifth objects on both failure and
                // success.
                owner1.refreshMessageRow(errorCode, requestConversationId);
                return;
            case 3:
                BonusDetailDialog owner2 = (BonusDetailDialog) target;
                AlertDialog dialog1 = (AlertDialog) dialog;
                Button confirm = (Button) positive;
                Button cancel = (Button) negative;
                EditText field = (EditText) input;
                owner2.loading = false;
                // loading is cleared first either way. If login no longer holds or the owner's
                // dialog has closed, this dialog is dismissed and nothing else happens.
                if (!owner2.loginCheck.getAsBoolean() || !owner2.dialog.isShowing()) {
                    dialog1.dismiss();
                    return;
                }
                // A null body counts as a failure. The controls and cancelling are restored for a
                // retry, and the error text comes from TradePanel.localizeError.
                if (exception != null || json == null) {
                    confirm.setEnabled(true);
                    cancel.setEnabled(true);
                    field.setEnabled(true);
                    dialog1.setCancelable(true);
                    field.setError(TradePanel.localizeError("申请结果待确认，可重试查询", exception));
                    return;
                }
                owner2.pendingLabel = null;
                dialog1.dismiss();
                ChatUtils.showToast(owner2.activity, "提现申请已提交");
                owner2.callback.run();
                owner2.loadLedger();
                return;
            default:
                ChatMessageView owner3 = (ChatMessageView) target;
                TextView durationText = (TextView) input;
                ImageLoader imageLoader = (ImageLoader) positive;
                ImageView image = (ImageView) negative;
                // This is an identity check: the reply is dropped when the view's content is no
                // longer the captured object.
                if (owner3.content != dialog) {
                    return;
                }
                if (exception == null && json != null) {
                    double seconds = json.optDouble("duration", Double.NaN);
                    // Seconds are rounded up before splitting; for example, 61.2 becomes 62 and
                    // shows 1:02. NaN, infinite or negative values show the fallback label.
                    String label = Double.isFinite(seconds) && seconds >= 0
                            ? String.format(Locale.ROOT, "%d:%02d",
                            (long) Math.ceil(seconds) / 60, (long) Math.ceil(seconds) % 60)
                            : "视频";
                    durationText.setText(label);
                    String uri = json.optString("image");
                    // The thumbnail loads only from a JPEG data URI shorter than 250000
                    // characters, at size 360.
                    if (uri.startsWith("data:image/jpeg;base64,") && uri.length() < 250000) {
                        imageLoader.loadIntoView(image, uri, 360, false);
                    }
                    return;
                }
                // An error or a null body shows the tap-to-play label instead of a duration.
                durationText.setText("点按播放");
        }
    }

    /**
     * Here the EditText goes into input and the two buttons into positive and negative, matching
     * the casts in case 3.
     */
    public MultiCallback(BonusDetailDialog owner, AlertDialog dialog,
            Button positive, Button negative, EditText input) {
        this.mode = 3;
        this.target = owner;
        this.dialog = dialog;
        this.positive = positive;
        this.negative = negative;
        this.input = input;
    }
}

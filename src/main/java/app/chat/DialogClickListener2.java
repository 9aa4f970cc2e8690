/*
 * Handles clicks for many unrelated screens through one listener class, where the action number
 * picks a branch and fixes how the four untyped slots are cast. The branches cover profile field
 * edits, phone binding, forwarding, adding group members, an expand/collapse header, an image
 * reload, sending a location, approving a desktop QR login, and switching between voice and text
 * input. Branches 2 and 3 set a flag on their host before starting work and return early while it
 * is set, so repeat clicks are dropped. Each slot must hold exactly the type its branch casts, or
 * the click throws ClassCastException.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogClickListener2 implements View.OnClickListener {
	/**
	 * Selects the branch in onClick; any value outside 0 to 8 runs the voice/text toggle branch.
	 */
	public final int action;
    public final Object owner;
    public final Object values;
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback so both dialogs and views fit; each branch casts it to the dialog
     * or view it expects.
     */
    public final KeyEvent.Callback callback;

    

	@Override
	public final void onClick(View v) {
		switch (action) {
            // The chosen index is read from the one-element array at click time, so it reflects
            // whatever was stored there last.
            case 0: {
                ProfilePage page = (ProfilePage) owner;
                String[] options = (String[]) values;
                int[] selected = (int[]) payload;
                AlertDialog dialog = (AlertDialog) callback;
                page.saveField(dialog, "gender", options[selected[0]]);
            }
            break;
            case 1: {
                ProfilePage page = (ProfilePage) owner;
                EditText editor = (EditText) values;
                String name = (String) payload;
                AlertDialog dialog = (AlertDialog) callback;
                String value = editor.getText().toString();
                // Bio text keeps its surrounding whitespace, while every other field is trimmed
                // before it is checked and saved.
                if (!name.equals("bio")) {
                    value = value.trim();
                }
                String error = "";
                if (name.equals("name") && value.trim().isEmpty()) {
                    error = "请输入昵称";
                } else if (name.equals("handle") && !value.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) {
                    error = "期聊号需为 6\u201320 位，以字母开头，支持字母、数字和下划线";
                }
                // A failed check marks the editor and leaves the dialog open; only a valid value
                // reaches saveField.
                if (!error.isEmpty()) {
                    editor.setError(error);
                } else {
                    page.saveField(dialog, name, value);
                }
            }
            break;
            case 2: {
                ProfilePage page = (ProfilePage) owner;
                EditText phone = (EditText) values;
                EditText codeInput = (EditText) payload;
                PhoneBindDialog bind = (PhoneBindDialog) callback;
                // Ignored when the page is no longer active or when a save is already running.
                if (!page.isActive() || page.saving) break;
                String number = "+86" + phone.getText().toString().trim();
                String code = codeInput.getText().toString();
                // The full number must be +86, then 1, a digit from 3 to 9 and nine more digits.
                // Input "13812345678" becomes "+8613812345678" and passes. The code must be
                // exactly six digits.
                if (!number.matches("\\+861[3-9][0-9]{9}") || !code.matches("[0-9]{6}")) {
                    codeInput.setError("请填写正确手机号和 6 位验证码");
                    break;
                }
                // The saving flag and the busy state are set before posting, so taps during the
                // request are ignored; VerifyCodeCallback receives the page and the dialog.
                page.saving = true;
                bind.setBusy(true);
                page.api.post("POST", "/auth/phone-number/verify", ApiClient.jsonOf("phoneNumber", number, "code", code, "updatePhoneNumber", Boolean.TRUE), new VerifyCodeCallback(page, bind, 0));
            }
            break;
            case 3: {
                ForwardDialog dialog = (ForwardDialog) owner;
                TextView cancel = (TextView) values;
                TextView send = (TextView) payload;
                TextView status = (TextView) callback;
                // Guards against a second send; the steps below disable both buttons and make both
                // dialogs non-cancelable while the send runs.
                if (dialog.sending) break;
                dialog.sending = true;
                cancel.setEnabled(false);
                send.setEnabled(false);
                cancel.setText("正在发送…");
                dialog.sendDialog.setCancelable(false);
                dialog.sendDialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                // Passes a new list built from the selected chats, so later changes to the map do
                // not alter what is handed over; ActionConsumer3 receives the controls and the
                // status view.
                dialog.listener.onResult(new ArrayList<>(dialog.selectedChats.values()), new ActionConsumer3(dialog, cancel, send, status, 0));
            }
            break;
            case 4: {
                GroupInfoPage page = (GroupInfoPage) owner;
                boolean[] checked = (boolean[]) values;
                ArrayList<JSONObject> contacts = (ArrayList<JSONObject>) payload;
                AlertDialog dialog = (AlertDialog) callback;
                // checked and contacts are parallel by index: checked[i] marks contacts.get(i).
                if (!page.isAlive() || page.busy) break;
                JSONArray ids = new JSONArray();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) ids.put(contacts.get(i).optString("id"));
                }
                // Rejects an empty pick or a total over 50. With 48 current members, choosing 3
                // gives 51, so the limit message is shown instead of posting.
                if (ids.length() == 0 || GroupInfoPage.toObjectList(page.group.optJSONArray("members")).size() + ids.length() > 50) {
                    Toast.makeText(page.activity, ids.length() == 0 ? "请选择好友" : "群成员不能超过50人", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The picker closes before the member request is sent, and GroupActionRunnable
                // action 0 gets the page for the response.
                dialog.dismiss();
                page.sendPatch("POST", ChatUtils.concat(new StringBuilder("/chat/groups/"), page.groupId, "/members"), ApiClient.jsonOf("ids", ids), new GroupActionRunnable(page, 0));
            }
            break;
            case 5: {
                TextView body = (TextView) owner;
                TextView arrow = (TextView) payload;
                TextView header = (TextView) callback;
                String[] labels = (String[]) values;
                // expanded is the state before this click, so each tap flips the visibility, the
                // arrow glyph and the state suffix appended to labels[1].
                boolean expanded = body.getVisibility() == View.VISIBLE;
                body.setVisibility(expanded ? View.GONE : View.VISIBLE);
                arrow.setText(expanded ? "›" : "⌄");
                header.setContentDescription(labels[1] + (expanded ? "，已收起" : "，已展开"));
            }
            break;
            case 6: {
                ImageLoader loader = (ImageLoader) owner;
                ZoomableImageView target = (ZoomableImageView) values;
                String source = (String) payload;
                TextView status = (TextView) callback;
                // Reloads the image with 4096 as the size argument; INVISIBLE hides the status
                // text but keeps its space, so the layout does not shift.
                loader.loadIntoView(target, source, 4096, false);
                status.setVisibility(View.INVISIBLE);
            }
            break;
            case 7: {
                Location[] location = (Location[]) owner;
                EditText note = (EditText) values;
                ChatActionConsumer sender = (ChatActionConsumer) payload;
                AlertDialog dialog = (AlertDialog) callback;
                // location[0] stays null until a fix is stored; clicks before then do nothing and
                // leave the dialog open.
                if (location[0] == null) break;
                String title = ChatUtils.textOf(note);
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Latitude and longitude get six decimals and accuracy is rounded to whole metres,
                // for example 39.904200, 116.407400 and 12. An empty note falls back to the
                // default title.
                sender.accept("[位置] " + (title.isEmpty() ? "当前位置" : title) + String.format(Locale.US, "\n纬度 %.6f，经度 %.6f\n精度约 %.0f 米（WGS84）\ngeo:%.6f,%.6f", location[0].getLatitude(), location[0].getLongitude(), location[0].getAccuracy(), location[0].getLatitude(), location[0].getLongitude()));
                dialog.dismiss();
            }
            break;
            case 8: {
                NativeChatActivity activity = (NativeChatActivity) owner;
                String scannedUser = (String) values;
                AlertDialog dialog = (AlertDialog) callback;
                String qrCode = (String) payload;
                // Only the account that scanned the code may approve; for anyone else the dialog
                // just closes.
                if (!scannedUser.equals(activity.currentUserId())) {
                    dialog.dismiss();
                    break;
                }
                // Disabling the positive button first stops a second approve request while this
                // one is pending.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                activity.api.post("POST", "/auth/desktop-qr/approve", ApiClient.jsonOf("id", qrCode), new GenericCallback(activity, scannedUser, dialog, 7));
            }
            break;
            default: {
                NativeChatActivity activity = (NativeChatActivity) owner;
                Button actionButton = (Button) values;
                FrameLayout plus = (FrameLayout) payload;
                FrameLayout toggle = (FrameLayout) callback;
                // voiceMode is flipped first; the lines below use either the old value or the new
                // one.
                boolean wasVoiceMode = activity.voiceMode;
                activity.voiceMode = !wasVoiceMode;
                // The send button shows only when leaving voice mode with text already typed.
                actionButton.setVisibility(wasVoiceMode && activity.inputField.length() > 0 ? View.VISIBLE : View.GONE);
                // The plus button hides only in text mode with text present; in voice mode, or
                // with an empty field, it shows.
                plus.setVisibility(!activity.voiceMode && activity.inputField.length() != 0 ? View.GONE : View.VISIBLE);
                activity.inputField.setVisibility(activity.voiceMode ? View.GONE : View.VISIBLE);
                activity.voiceButton.setVisibility(activity.voiceMode ? View.VISIBLE : View.GONE);
                IconView2 icon = (IconView2) toggle.getChildAt(0);
                icon.iconName = activity.voiceMode ? "keyboardCircle" : "voiceCircle";
                icon.invalidate();
                toggle.setContentDescription(activity.voiceMode ? "切换文字输入" : "切换语音输入");
                // Entering voice mode hides the keyboard and the attach panel; returning to text
                // mode focuses the field and asks for the keyboard.
                if (activity.voiceMode) {
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
                    if (activity.attachPanelLayout != null) activity.attachPanelLayout.setVisibility(View.GONE);
                } else {
                    activity.inputField.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.inputField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
		}
	}

    /**
     * Generic constructor for any branch; the caller must pass the exact types that branch casts.
     */
    public DialogClickListener2(Object ownerArg, Object valuesArg, Object payloadArg, KeyEvent.Callback callbackArg, int actionId) {
        this.action = actionId;
        this.owner = ownerArg;
        this.values = valuesArg;
        this.payload = payloadArg;
        this.callback = callbackArg;
    }

    /**
     * Builds branch 5; the parameters come as body, arrow, header and labels, which differs from
     * the field order.
     */
    public DialogClickListener2(TextView ownerArg, TextView payloadArg, TextView callbackArg, String[] valuesArg) {
        this.action = 5;
        this.owner = ownerArg;
        this.payload = payloadArg;
        this.callback = callbackArg;
        this.values = valuesArg;
    }

    /**
     * Builds branch 8 from the activity, the scanning user id, the confirm dialog and the QR id.
     */
    public DialogClickListener2(NativeChatActivity ownerArg, String valuesArg, AlertDialog callbackArg, String payloadArg) {
        this.action = 8;
        this.owner = ownerArg;
        this.values = valuesArg;
        this.callback = callbackArg;
        this.payload = payloadArg;
    }
}

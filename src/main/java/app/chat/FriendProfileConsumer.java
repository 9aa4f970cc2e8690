/*
 * Takes a profile JSON object for ChatDialogManager and acts on it according to action. Action 0
 * shows the contact card, action 1 opens a remark and tags editor, action 2 opens the profile or
 * the contact card depending on "state", and any other action opens the profile. In the editor,
 * the save button is wired to FormActionListener only after the dialog is actually showing, so
 * that listener takes over the button's default dismiss.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile handlers, selected by action:
 * - 0: marks the fetched profile as a friend and shows its contact card
 * - 1: shows the remark and tags editor
 * - 2: opens the profile of a friend, otherwise shows the contact card
 * - other: opens the profile
 */
public final class FriendProfileConsumer implements Consumer {
    public final int action;
    public final ChatDialogManager owner;

    /**
     * The json argument is not stored, and this constructor always sets action 0.
     */
    public FriendProfileConsumer(ChatDialogManager owner, JSONObject json) {
        this.action = 0;
        this.owner = owner;
    }

    public FriendProfileConsumer(ChatDialogManager owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        int action = this.action;
        ChatDialogManager owner = this.owner;
        switch (action) {
            case 0: {
                JSONObject json = (JSONObject) obj;
                JSONObject profile = json.optJSONObject("profile");
                // A nested "profile" object is used when present, and "state" is written into
                // whichever object is used, which changes the caller's JSON in place.
                if (profile != null) json = profile;
                try { json.put("state", "friend"); } catch (JSONException ex) {}
                owner.showContactCard(json);
                return;
            }
            case 1: {
                JSONObject json = (JSONObject) obj;
                ChatDialogManager manager = owner;
                Context context = manager.activity;
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(1);
                // Converts 20 dp to pixels, e.g. density 3.0 gives 60 px padding on the left, top
                // and right, with none at the bottom.
                int i = (int) (context.getResources().getDisplayMetrics().density * 20.0f);
                linearLayout.setPadding(i, i, i, 0);

                TextView textView = new TextView(context);
                textView.setText("仅自己可见，保存后同步到你的设备");
                linearLayout.addView(textView);

                EditText editText = new EditText(context);
                editText.setSingleLine(true);
                editText.setHint("备注名");
                editText.setText(ApiClient.optStringOrEmpty("remark", json));
                // LengthFilter caps the remark at 40 characters as the user types.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                linearLayout.addView(editText);

                EditText editText2 = new EditText(context);
                editText2.setSingleLine(true);
                editText2.setHint("标签，用逗号分隔");
                JSONArray optJSONArray = json.optJSONArray("tags");
                ArrayList arrayList = new ArrayList();
                if (optJSONArray != null) {
                    for (int jIndex = 0; jIndex < optJSONArray.length(); jIndex++) {
                        arrayList.add(optJSONArray.optString(jIndex));
                    }
                }
                // Existing tags are joined with a full-width comma, e.g. ["a","b"] becomes "a，b".
                // A missing "tags" array leaves the field empty.
                editText2.setText(String.join("\uFF0C", arrayList));
                linearLayout.addView(editText2);

                TextView textView2 = new TextView(context);
                textView2.setText("最多 5 个标签，每个不超过 20 字");
                linearLayout.addView(textView2);

                // The save button gets a null listener here and is rebound below via
                // getButton(-1). The replacement click listener bypasses AlertDialog's automatic
                // dismiss, so FormActionListener decides whether the dialog closes.
                AlertDialog create = new AlertDialog.Builder(context).setTitle("备注与标签").setView(linearLayout).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
                // The dialog is shown only when canShow() is true. It is then tracked in
                // pendingDialogs, with a DismissHandler of mode 2.
                if (manager.canShow()) {
                    manager.pendingDialogs.add(create);
                    create.setOnDismissListener(new DismissHandler(manager, create, 2));
                    create.show();
                }
                // If the dialog was not shown, the save button is never wired.
                if (!create.isShowing()) return;
                create.getButton(-1).setOnClickListener(new FormActionListener(manager, editText2, create, json, editText));
                return;
            }
            case 2: {
                JSONObject json = (JSONObject) obj;
                ChatDialogManager manager = owner;
                // Only the state "friend" opens the profile. Any other value, including a missing
                // key, shows the contact card.
                if (json.optString("state").equals("friend")) {
                    manager.openProfile(json);
                } else {
                    manager.showContactCard(json);
                }
                return;
            }
            default: {
                owner.openProfile((JSONObject) obj);
                return;
            }
        }
    }
}

/*
 * Adapter that renders the forward dialog's filtered chats. On every call it reads the chat list,
 * the selection map and the multi-select flag from the ForwardDialog it was given. getView ignores
 * the recycled view and builds each row fresh. Each row is a vertical container that holds a
 * horizontal row (optional checkbox, avatar, title and group info) above a one-pixel divider.
 */
package app.chat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ChatListAdapter extends BaseAdapter {
    public final ForwardDialog model;

    public ChatListAdapter(ForwardDialog forwardDialog, Activity activity) {
        super();
        this.model = forwardDialog;
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return model.filteredChats.size();
    }

    @Override
    public final Object getItem(int i) {
        return model.filteredChats.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position serves as the id, so an item's id changes whenever the filtered list is
        // reordered or filtered differently.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // Positions index filteredChats directly, so getCount and getView stay consistent only
        // while that list is unchanged between calls.
        JSONObject jSONObject = (JSONObject) model.filteredChats.get(i);
        Activity activity = this.activity;
        LinearLayout jsonArrayRunnableWrapper = ChatUtils.createCenteredRow(activity);
        jsonArrayRunnableWrapper.setPadding(0, ChatUtils.dpToPx(activity, 12.0f), 0, ChatUtils.dpToPx(activity, 12.0f));
        if (model.multiSelect) {
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setButtonTintList(ColorStateList.valueOf(-16295099));
            // The checked state is whether the chat's id is a key of selectedChats. The box is
            // neither clickable nor focusable, so it never takes taps or focus from the row
            // itself.
            checkBox.setChecked(model.selectedChats.containsKey(jSONObject.optString("id")));
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            jsonArrayRunnableWrapper.addView(checkBox, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 38.0f), ChatUtils.dpToPx(activity, 44.0f)));
        }
        // The avatar is built by the dialog at size 42 from the same chat JSON.
        jsonArrayRunnableWrapper.addView(model.createAvatar(42, jSONObject));
        LinearLayout verticalLayout = ChatUtils.createVerticalLayout(activity);
        verticalLayout.setPadding(ChatUtils.dpToPx(activity, 12.0f), 0, 0, 0);
        TextView createTextView = ChatUtils.createTextView(activity, ForwardDialog.getTitle(jSONObject), 16, -15259358);
        createTextView.setSingleLine();
        createTextView.setEllipsize(TextUtils.TruncateAt.END);
        verticalLayout.addView(createTextView);
        if (jSONObject.optString("kind").equals("group")) {
            Activity activity2 = this.activity;
            StringBuilder append = new StringBuilder().append("群聊");
            int optInt = jSONObject.optInt("member_count");
            // Group chats get a second line. A positive member_count appends a dot separator, the
            // count and a unit: 5 gives the group label followed by " · 5" and the unit. A count
            // of 0, or a missing count, shows the label alone.
            verticalLayout.addView(ChatUtils.createTextView(activity2, append.append(optInt > 0 ? " · " + jSONObject.optInt("member_count") + "人" : "").toString(), 12, -8682882));
        }
        // The text column is added with width 0 and weight 1, so it takes the space left after the
        // checkbox and the avatar.
        ChatUtils.addSized(0, -2, 1.0f, jsonArrayRunnableWrapper, verticalLayout);
        LinearLayout verticalLayout2 = ChatUtils.createVerticalLayout(this.activity);
        verticalLayout2.addView(jsonArrayRunnableWrapper);
        View view3 = new View(this.activity);
        view3.setBackgroundColor(-1446937);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, 1);
        // The divider starts 92 dp from the left when checkboxes are shown and 54 dp otherwise, so
        // it moves right with the row content in multi-select mode.
        layoutParams.leftMargin = ChatUtils.dpToPx(this.activity, model.multiSelect ? 92.0f : 54.0f);
        verticalLayout2.addView(view3, layoutParams);
        return verticalLayout2;
    }

    public final Activity activity;
}

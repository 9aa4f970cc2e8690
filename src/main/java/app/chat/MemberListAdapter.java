/*
 * An ArrayAdapter for member rows that builds every row from scratch and ignores convertView. The
 * superclass takes its count from values, while getView reads the JSONObject at the same position
 * from items, so the two lists must match in order and length.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** Renders each row with an avatar and the item's display name. */
public final class MemberListAdapter extends ArrayAdapter {
    public final Activity activity;
    public final ImageLoader imageLoader;
    public final ArrayList items;

    public MemberListAdapter(
            Context context, ArrayList values, Activity activity,
            ArrayList items, ImageLoader imageLoader) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.activity = activity;
        this.items = items;
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = this.activity;
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        // This padding is in raw pixels, unlike the dp-converted sizes below.
        row.setPadding(16, 10, 16, 10);

        JSONObject item = (JSONObject) items.get(position);
        // Each row gets a new 36dp circular avatar; loadSmall receives its image and the member
        // id.
        ImageView icon = new CircleImageView(activity, false, 7);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String avatar = ApiClient.optStringOrEmpty("image", item);
        imageLoader.loadSmall(icon, avatar, item.optString("id"));
        row.addView(icon, new LinearLayout.LayoutParams(
                ChatUtils.dpToPx(activity, 36.0F), ChatUtils.dpToPx(activity, 36.0F)));

        // The name shows in 14sp dark text, set 12dp away from the avatar.
        TextView name = ChatUtils.createTextView(
                activity, ChatUtils.getDisplayName(item), 14, 0xFF172922);
        name.setPadding(ChatUtils.dpToPx(activity, 12.0F), 0, 0, 0);
        row.addView(name);
        return row;
    }
}

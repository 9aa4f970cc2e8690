/*
 * A ScrollView with no scrolling behaviour of its own, carrying helpers for building its content:
 * extracting a version label from text, making rounded filled or outlined buttons, converting dp,
 * and adding spacers. All sizes go through dp, which delegates to ChatUtils.dpToPx with this
 * view's context.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyledScrollView extends ScrollView {
    public StyledScrollView(Context context) {
        super(context);
    }

    /* Pull a version number out of free-form text like "v1.2.3 (staging)". */
    public static String parseVersion(String text) {
        // Finds the first group of three dot-separated digit runs anywhere in the text, treating
        // null as empty. For example, "build 2.10.4-rc" yields v2.10.4, while "2.10" has no third
        // group and returns the fallback label.
        Matcher matcher = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+").matcher(text == null ? "" : text);
        return matcher.find() ? "v" + matcher.group() : "版本未知";
    }

    /* Build a rounded button, either filled or outlined. */
    public final Button button(String text, Runnable action, boolean filled) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(filled ? 0xFFFFFFFF : 0xFF075B45);
        GradientDrawable shape = ChatUtils.createRoundedBackground(getContext(),
                filled ? 0xFF075B45 : 0x00FFFFFF, 26);
        // The outlined variant has a transparent fill, so this 1dp stroke in the same green is its
        // only visible edge.
        if (!filled) shape.setStroke(dp(1), 0xFF075B45);
        button.setBackground(shape);
        // A null state list animator removes the platform's pressed elevation animation from the
        // button.
        button.setStateListAnimator(null);
        // The click goes through ActionClickListener7 with code 28 and the given action.
        button.setOnClickListener(new ActionClickListener7(28, action));
        return button;
    }

    public final int dp(int value) {
        return ChatUtils.dpToPx(getContext(), value);
    }

    /* Add an empty spacer view with the given height and weight. */
    public final void addSpace(LinearLayout parent, int heightDp, float weight) {
        // The 1px width is nominal; the height and weight decide how much room the spacer takes in
        // the parent.
        parent.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(heightDp), weight));
    }
}

/*
 * Wraps one icon view that fills this FrameLayout, using IconView4 for five named icons and
 * IconView2 for every other name, and hides the container itself from accessibility.
 */
package app.chat;

import android.app.Activity;
import android.widget.FrameLayout;

public final class ActionButton extends FrameLayout {
    public ActionButton(int color, Activity nativeChatActivity, String iconName) {
        super(nativeChatActivity);
        this.setImportantForAccessibility(2);
        // iconName must not be null, since equals is called on it.
        if (iconName.equals("more") || iconName.equals("close") || iconName.equals("play")
                || iconName.equals("like") || iconName.equals("speaker")) {
            this.addView(new IconView4(color, nativeChatActivity, iconName),
                    new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        this.addView(new IconView2(nativeChatActivity, iconName, color),
                new FrameLayout.LayoutParams(-1, -1));
    }
}

/*
 * Gives the host view a button role for accessibility services: the platform fills the node info
 * first, and the reported class name is then replaced so the view is announced as a button.
 */
package app.chat;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

// Reports the host view to accessibility services as a button.
public final class AccessibilityButtonDelegate extends View.AccessibilityDelegate {
    public final int kind;
    public AccessibilityButtonDelegate(int kind) { this.kind = kind; }
    @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info); info.setClassName("android.widget.Button"); }
}

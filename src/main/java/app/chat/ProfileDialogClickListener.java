/*
 * Handles clicks for MembershipView. Kind 0 builds and opens the full-screen membership dialog,
 * kind 1 runs the view's callback, and other kinds dismiss the dialog. The dialog is kept in
 * owner.dialog, whose non-null value stops kind 0 from building a second one.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ProfileDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final MembershipView owner;

    public ProfileDialogClickListener(MembershipView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MembershipView membershipview = owner;
                Activity activity = membershipview.activity;
                // Does nothing when a dialog already exists or the activity is finishing.
                if (membershipview.dialog != null || activity.isFinishing()) {
                    break;
                }
                membershipview.dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                LinearLayout linearlayout = membershipview.newColumn();
                linearlayout.setBackgroundColor(-723213);
                LinearLayout linearlayout1 = membershipview.newRow();
                linearlayout1.setBackgroundColor(-16296897);
                linearlayout1.setPadding(membershipview.dp(6), 0, membershipview.dp(6), 0);
                // The back glyph is centred (17 is Gravity.CENTER) in a 48×52 dp box. Its click
                // uses kind 2, which dismisses this dialog.
                TextView textview = membershipview.makeText("\u2039", 34, -1, false);
                textview.setGravity(17);
                textview.setOnClickListener(new ProfileDialogClickListener(membershipview, 2));
                textview.setContentDescription("返回我的页面");
                linearlayout1.addView(textview, new android.widget.LinearLayout.LayoutParams(membershipview.dp(48), membershipview.dp(52)));
                TextView textview1 = membershipview.makeText("会员等级", 20, -1, true);
                textview1.setGravity(17);
                linearlayout1.addView(textview1, new android.widget.LinearLayout.LayoutParams(0, membershipview.dp(52), 1F));
                // An empty 48 dp view on the right balances the back button, so the weighted title
                // stays centred.
                linearlayout1.addView(new View(activity), new android.widget.LinearLayout.LayoutParams(membershipview.dp(48), membershipview.dp(52)));
                linearlayout.addView(linearlayout1);
                ScrollView scrollview1 = new ScrollView(activity);
                scrollview1.setFillViewport(true);
                // contentLayout is created and attached inside the scroll view before render()
                // runs.
                membershipview.contentLayout = membershipview.newColumn();
                membershipview.contentLayout.setPadding(membershipview.dp(10), membershipview.dp(12), membershipview.dp(10), membershipview.dp(16));
                scrollview1.addView(membershipview.contentLayout);
                // A height of 0 with weight 1 lets the scroll area take all the space below the 52
                // dp header.
                linearlayout.addView(scrollview1, new android.widget.LinearLayout.LayoutParams(-1, 0, 1F));
                membershipview.render();
                membershipview.dialog.setContentView(linearlayout);
                membershipview.dialog.setOnDismissListener(new DismissListener(13, membershipview));
                Window window2 = membershipview.dialog.getWindow();
                // 0x80000000 is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which setStatusBarColor needs
                // in order to take effect.
                window2.addFlags(0x80000000);
                window2.setStatusBarColor(-16296897);
                window2.getDecorView().setSystemUiVisibility(0);
                membershipview.dialog.show();
                // setLayout(-1, -1) is called after show() so the window matches the parent in
                // both directions.
                window2.setLayout(-1, -1);
                // The callback runs after the dialog is shown; kind 1 runs the same callback by
                // itself.
                membershipview.callback.run();
                break;
            }
            case 1:
                owner.callback.run();
                break;
            default: {
                Dialog dialog = owner.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
        }
    }
}

/*
 * Handles two responses of a ContactProfileView, with kind choosing the action. Kind 0 clears busy
 * and, while the view is active, either passes the error to onEvent or builds a full-screen dialog
 * with a title bar and a MomentsView for the returned user, registers it in the view's dialogs
 * list and starts the first moments load. Any other kind, only while the view is active, clears
 * busy and either reports the error or closes the view and runs onClose.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

// Response handler of a ContactProfileView: kind 0 opens the moments dialog, the other kind closes the view on success.
public final class DialogCallback implements JsonCallback {
    public final int kind;
    public final ContactProfileView owner;
    public DialogCallback(ContactProfileView profileView, int kind) {
        this.kind = kind;
        this.owner = profileView; }
    @Override public void onResult(JSONObject result, Exception e) {
        switch (this.kind) {
        case 0: {
        ContactProfileView profileView = this.owner;
        // busy is cleared before the isActive check, so in this branch it is reset even for an
        // inactive view.
        Activity a=profileView.activity; profileView.busy = false;
        if (profileView.isActive()) {
          if (e != null) {
              profileView.onEvent.accept(e);
          } else {
              JSONObject owner = result.optJSONObject("user");
              // A response without a user object opens no dialog.
              if (owner != null) {
                Dialog d = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar);
                LinearLayout root = profileView.createColumn();
                root.setBackgroundColor(-787209);
                // title bar: back button, title, spacer
                ViewGroup bar = profileView.createHorizontalRow();
                TextView back = profileView.createTextView(32, -16294836, "\u2039"); back.setGravity(Gravity.CENTER);
                // The back button dismisses the dialog; its 48dp width is matched by the 48dp
                // spacer at the end so the weighted title stays centred.
                back.setOnClickListener(new DismissOnClickListener(d, 2)); bar.addView(back, new LinearLayout.LayoutParams(profileView.dp(48), profileView.dp(52)));
                TextView ti = profileView.createTextView(20, -16294836, "\u670B\u53CB\u5708"); ti.setGravity(Gravity.CENTER);
                bar.addView(ti, new LinearLayout.LayoutParams(0, profileView.dp(52), 1));
                bar.addView(new View(a), new LinearLayout.LayoutParams(profileView.dp(48), 1));
                root.addView(bar);
                MomentsView mv = new MomentsView(profileView.activity, profileView.api, profileView.imageLoader, owner, new DialogShowingCheck(profileView, d, 2), new ClassInitTask(9), profileView.onEvent);
                mv.author = profileView.contact;
                // Zero height with weight 1 and full width lets the moments list fill the space
                // under the bar.
                root.addView(mv, new LinearLayout.LayoutParams(-1, 0, 1));
                d.setContentView(root);
                // The dialog is added to dialogs before it is shown, and its dismiss listener also
                // receives the moments view.
                profileView.dialogs.add(d); d.setOnDismissListener(new DialogDismissListener2(profileView, mv, d, 1));
                d.show();
                // The window is configured after show(); setLayout(-1,-1) makes the dialog fill
                // the screen.
                Window dw=d.getWindow();
                if(dw!=null){
                  dw.setLayout(-1,-1);
                  dw.setBackgroundDrawableResource(android.R.color.transparent);
                  WindowCompat.setDecorFitsSystemWindows(dw,true);
                  dw.setStatusBarColor(-787209); dw.setNavigationBarColor(-787209);
                  new WindowInsetsControllerCompat(dw,dw.getDecorView()).setAppearanceLightStatusBars(true);
                }
                // The first moments load starts only after the dialog is on screen.
                mv.loadMoments(true);
            } }
          }
        break;
        }
        default: {
        ContactProfileView profileView = this.owner;
        // An inactive view leaves busy unchanged in this branch.
        if (!profileView.isActive()) break;
        profileView.busy = false;
        if (e != null) {
          profileView.onEvent.accept(e); } else {profileView.close(); profileView.onClose.run();
 } break;
        }
        }
    }
}

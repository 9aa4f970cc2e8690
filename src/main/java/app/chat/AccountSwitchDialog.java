/*
 * Builds the account switching panel in its constructor and holds the state its dialogs share. The
 * constructor fills rootLayout from top to bottom: the title, a row for the signed-in account, the
 * login button, the status line and the cancel button. Taps on login and cancel go to
 * AccountSwitchClickListener with kinds 0 and 1. close marks the panel closed, dismisses whichever
 * of alertDialog and systemDialog is set, and closes the avatar loader.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/*
 * Account switcher: the signed-in account, then one row per saved account (added below the first
 * two children once the saved list is read), then "login another account", a status line and
 * cancel.
 */
public final class AccountSwitchDialog {
    public final Activity activity;
    public final BooleanSupplier activeCheck;
    public final Consumer listener;
    /**
     * Owned by this panel and released in close, after the dialogs are dismissed.
     */
    public final ImageLoader avatarLoader = new ImageLoader();
    public final LinearLayout rootLayout;
    public final TextView loginButton;
    public final TextView cancelButton;
    public final TextView statusText;
    /**
     * Either dialog may still be null when close runs; each one is dismissed only if it was set.
     */
    public Dialog systemDialog;
    public AlertDialog alertDialog;
    /** Set while a switch runs; further taps start nothing. */
    public boolean shown;
    /**
     * Set once by close and never cleared, so the teardown runs at most once and isValid stays
     * false afterwards.
     */
    public boolean closed;

    /**
     * Stores activeCheck and listener as given; building the layout does not show any dialog.
     */
    public AccountSwitchDialog(NativeChatActivity activity, JSONObject currentUser, BooleanSupplier activeCheck, Consumer listener) {
        this.activity = activity;
        this.activeCheck = activeCheck;
        this.listener = listener;
        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Every size passes through toPx, so the numbers written here are dp.
        rootLayout.setPadding(toPx(18), toPx(18), toPx(18), toPx(14));
        rootLayout.setBackground(roundedBackground(0xFFF8FCFA, 20));
        TextView title = createText(18, -15455696, "切换账号");
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, toPx(12));
        rootLayout.addView(title);
        /* The signed-in account. */
        LinearLayout current = new LinearLayout(activity);
        current.setGravity(Gravity.CENTER_VERTICAL);
        current.setPadding(toPx(12), toPx(12), toPx(12), toPx(12));
        current.setBackground(roundedBackground(0xFFE7F7EF, 12));
        ImageView avatar = new CircleImageView(activity, false, 10);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A missing or JSON-null image reaches the loader as an empty string, together with the
        // user's id.
        avatarLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("image", currentUser), currentUser.optString("id"));
        current.addView(avatar, new LinearLayout.LayoutParams(toPx(42), toPx(42)));
        // Name and handle share one label on two lines; optString supplies an empty string for
        // either field when it is absent.
        TextView label = createText(15, -15455696, currentUser.optString("name") + "\n" + currentUser.optString("handle"));
        label.setPadding(toPx(12), 0, 0, 0);
        // A width of 0 with weight 1 gives the label all the width left between the avatar and the
        // 当前 tag.
        current.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
        current.addView(createText(13, -16294836, "当前"));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the 8 dp bottom margin keeps the row apart
        // from the rows added below it.
        LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(-1, -2);
        currentParams.bottomMargin = toPx(8);
        rootLayout.addView(current, currentParams);
        loginButton = createText(15, -1, "登录其他账号");
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(roundedBackground(-16294836, 12));
        loginButton.setOnClickListener(new AccountSwitchClickListener(this, 0));
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-1, toPx(46));
        loginParams.topMargin = toPx(8);
        rootLayout.addView(loginButton, loginParams);
        // Starts empty, so until a message is set it takes up only its top padding.
        statusText = createText(13, 0xFFC0392B, "");
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, toPx(8), 0, 0);
        rootLayout.addView(statusText);
        cancelButton = createText(15, 0xFF7D8DA2, "取消");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new AccountSwitchClickListener(this, 1));
        rootLayout.addView(cancelButton, new LinearLayout.LayoutParams(-1, toPx(44)));
    }

    /** True while not closed and the account it was opened for is still signed in. */
    public final boolean isValid() {
        return !closed && activeCheck.getAsBoolean();
    }

    public final void close() {
        // A second call returns here and does nothing.
        if (closed) {
            return;
        }
        closed = true;
        // The field is read into a local and checked before dismiss, because a dialog that was
        // never created leaves it null.
        AlertDialog confirm = alertDialog;
        if (confirm != null) {
            confirm.dismiss();
        }
        Dialog dialog = systemDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        avatarLoader.close();
    }

    public final int toPx(int dp) {
        return ChatUtils.dpToPx(activity, dp);
    }

    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        return ChatUtils.createRoundedBackground(activity, color, radiusDp);
    }

    public final TextView createText(int sp, int color, String text) {
        return ChatUtils.createTextView(activity, text, sp, color);
    }
}

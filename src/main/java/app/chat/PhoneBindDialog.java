/*
 * Builds the phone-binding form in code as one vertical LinearLayout of rows, sized through dp and
 * createText. The send button's label, enabled state and alpha are driven by countdownTask, a
 * PeriodicUiTask of kind 6. On each pass it derives the remaining seconds from cooldownUntil and
 * reads sending, and it reposts itself every second only while the dialog is showing and time
 * remains. setBusy changes sending and the confirm button, then cancels any pending tick and runs
 * one at once, so both buttons reflect the new state right away.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;

/**
 * Binds a phone number in the security center: the number after a fixed +86, a 6-digit code with
 * its send button and resend countdown, a status line, cancel and confirm. The page sets the
 * button listeners.
 */
public final class PhoneBindDialog extends Dialog {
    /**
     * This Handler runs on the main looper, so the ticks that countdownTask posts here always run
     * on the UI thread that owns the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Refreshes the send button once a second until the resend wait ends. */
    public final PeriodicUiTask countdownTask = new PeriodicUiTask(6, this);
    public final EditText phoneInput;
    public final EditText codeInput;
    public final TextView sendCodeButton;
    public final TextView confirmButton;
    public final TextView cancelButton;
    public final TextView statusText;
    /** elapsedRealtime before which no new code may be asked for. */
    public long cooldownUntil;
    /**
     * Set only through setBusy. While it is true, the countdown tick keeps the send button
     * disabled even after the cooldown has ended.
     */
    public boolean sending;

    public PhoneBindDialog(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(18), dp(20), dp(12));
        TextView title = createText(18, 0xFF11232C, "绑定手机号");
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        TextView hint = createText(13, 0xFF7D879E, "仅支持中国大陆手机号，验证后用于登录与找回密码。");
        hint.setPadding(0, dp(6), 0, dp(10));
        root.addView(hint);
        LinearLayout phoneRow = new LinearLayout(activity);
        phoneRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneRow.addView(createText(16, 0xFF11232C, "+86"));
        phoneInput = new EditText(activity);
        phoneInput.setHint("手机号");
        phoneInput.setSingleLine(true);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The filter only caps the length at 11 characters. It does not check that the text is a
        // valid number.
        phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        phoneRow.addView(phoneInput, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(phoneRow);
        LinearLayout codeRow = new LinearLayout(activity);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeInput = new EditText(activity);
        codeInput.setHint("6 位验证码");
        codeInput.setSingleLine(true);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Input is capped at 6 characters, to match the 6-digit code named in the hint.
        codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, -2, 1));
        sendCodeButton = createText(15, 0xFF005B4B, "获取验证码");
        sendCodeButton.setGravity(Gravity.CENTER);
        sendCodeButton.setPadding(dp(12), dp(10), dp(4), dp(10));
        codeRow.addView(sendCodeButton);
        root.addView(codeRow);
        statusText = createText(13, 0xFF7D879E, "");
        statusText.setPadding(0, dp(8), 0, dp(8));
        root.addView(statusText);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        cancelButton = createText(16, 0xFF7D879E, "取消");
        cancelButton.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Cancel hands this dialog to a TaskDispatcher rather than calling dismiss directly.
        cancelButton.setOnClickListener(view -> new TaskDispatcher(26, this).run());
        buttons.addView(cancelButton);
        confirmButton = createText(16, 0xFF005B4B, "绑定");
        confirmButton.setPadding(dp(16), dp(12), dp(4), dp(12));
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
        setOnDismissListener(new DismissListener(16, this));
    }

    public final int dp(int value) {
        // The result is rounded to whole pixels. At density 3, dp(18) is 54.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public final TextView createText(int sp, int color, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /** While a request runs, neither a code nor the bind can be sent again. */
    public final void setBusy(boolean busy) {
        sending = busy;
        confirmButton.setEnabled(!busy);
        confirmButton.setAlpha(busy ? 0.5f : 1f);
        // Removing the pending tick first means only one countdown loop is ever posted. Without
        // it, each setBusy call would start a second loop that also reposts every second.
        handler.removeCallbacks(countdownTask);
        // Running the tick now applies the new busy state to the send button at once: it is
        // enabled only when sending is false and zero seconds remain.
        countdownTask.run();
    }

    public final void setStatus(String message, boolean isError) {
        statusText.setText(message);
        // Errors are shown in red and other messages in the dialog's green accent.
        statusText.setTextColor(isError ? 0xFFD74C62 : 0xFF005B4B);
    }
}

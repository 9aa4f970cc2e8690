/*
 * Switches view visibility on the activity in response to edits, chosen by mode. Mode 0 shows the
 * status text only while it has content. Any other mode swaps the reaction bar and the send button
 * depending on whether the input holds non-blank text. Only onTextChanged acts on the change.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.cyvenor.qingchat.LiveDemoActivity;

public final class LiveTextWatcher implements TextWatcher {
    /**
     * Fixed at construction: 0 selects status-text handling, and any other value selects the input
     * handling.
     */
    public final int mode;
    public final LiveDemoActivity activity;

    public LiveTextWatcher(LiveDemoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private final void handleEditable(Editable s) {
    }

    private final void handleEditableAlt(Editable s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    private final void handleChangeRange(int start, int before, int count, CharSequence s) {
    }

    private final void handleReplaceRange(int start, int count, int after, CharSequence s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                // The status text is only ever set whole, so count is its new length: empty
                // hides it.
                this.activity.statusText.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                return;
            default:
                // Trimmed so that whitespace-only input counts as empty. For example, "  " keeps
                // the reaction bar shown and the send button hidden.
                boolean hasText = s.toString().trim().length() > 0;
                this.activity.reactionBar.setVisibility(hasText ? View.GONE : View.VISIBLE);
                this.activity.sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                return;
        }
    }
}

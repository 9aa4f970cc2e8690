/*
 * Long-click handler that copies its supplier's text to the clipboard as plain text and shows a
 * toast, but only when the trimmed text fits the account-ID pattern.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.function.Supplier;

public final class CopyIdLongClickListener implements View.OnLongClickListener {
    public final Supplier textSupplier;

    public CopyIdLongClickListener(Supplier textSupplier) {
        this.textSupplier = textSupplier;
    }

    @Override
    public final boolean onLongClick(View view) {
        Context context = view.getContext();
        String text = (String) this.textSupplier.get();
        // A null supplier result becomes an empty string, which then fails the pattern.
        String value = text == null ? "" : text.trim();
        // Only a valid account ID (a letter followed by 5-19 letters, digits or underscores) is copied
        if (!value.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) {
            // Returning false leaves the long click unconsumed; for example "abc12" (a letter plus
            // four) fails, while " abc123 " is trimmed and copied.
            return false;
        }
        ClipboardManager manager = (ClipboardManager) context.getSystemService("clipboard");
        manager.setPrimaryClip(ClipData.newPlainText("期聊号", value));
        Toast.makeText(context, "期聊号已复制", 0).show();
        return true;
    }
}

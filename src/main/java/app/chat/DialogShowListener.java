package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.IntConsumer;

/**
 * Hooks the percent dialog's save button once the dialog shows (its buttons exist only then), so a
 * bad value keeps the dialog open.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final IntConsumer consumer;

    public DialogShowListener(AlertDialog dialog, EditText input, IntConsumer consumer) {
        this.dialog = dialog;
        this.input = input;
        this.consumer = consumer;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickListener2(dialog, input, consumer));
    }
}

/*
 * Opens one of two dialogs on a moments view, chosen by mode: mode 0 edits the location text, and
 * any other mode picks who can see the post. Both return at once while an upload or publish is
 * running, and both pass the built dialog to trackDialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class DialogRunnable implements Runnable {
    public final int mode;
    public final MomentsView owner;

    public DialogRunnable(MomentsView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MomentsView view = owner;
                Activity context = view.activity;
                if (view.uploading || view.publishing) {
                    return;
                }
                LinearLayout panel = view.createColumn();
                panel.setPadding(view.dp(18), view.dp(8), view.dp(18), view.dp(8));
                EditText input = new EditText(context);
                input.setSingleLine(true);
                input.setHint("输入位置名称");
                // The field starts from titleInput's text and is capped at 80 characters. The
                // positive button passes the field to DialogChoiceListener with mode 9.
                input.setText(view.titleInput.getText());
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                panel.addView(input);
                view.trackDialog(new AlertDialog.Builder(context)
                        .setTitle("所在位置").setView(panel)
                        .setNegativeButton("取消", null)
                        .setNeutralButton("不显示",
                                new VisibilityDialogListener(view, 0))
                        .setPositiveButton("完成",
                                new DialogChoiceListener(view, input, 9))
                        .create());
                return;
            default:
                MomentsView view1 = owner;
                if (view1.uploading || view1.publishing) {
                    return;
                }
                view1.trackDialog(new AlertDialog.Builder(view1.activity)
                        .setTitle("谁可以看")
                        .setSingleChoiceItems(new String[]{"全部好友", "仅自己"},
                                view1.visibilitySpinner.getSelectedItemPosition(),
                                new VisibilityDialogListener(view1, 1))
                        .setNegativeButton("取消", null)
                        .create());
                return;
        }
    }
}

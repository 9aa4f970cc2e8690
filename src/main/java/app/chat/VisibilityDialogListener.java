/*
 * Applies a dialog choice to a MomentsView. Mode 0 clears titleInput and shows "不显示"; any other
 * mode selects the tapped item in visibilitySpinner and sets two labels depending on whether item
 * 1 was picked.
 */
package app.chat;

import android.content.DialogInterface;

public final class VisibilityDialogListener implements DialogInterface.OnClickListener {
    public final MomentsView owner;
    public final int mode;

    public VisibilityDialogListener(MomentsView activity, int kind) {
        mode = kind;
        owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MomentsView self = owner;
        switch (mode) {
            case 0:
                self.titleInput.setText("");
                self.emptyText.setText("不显示");
                break;
            default:
                self.visibilitySpinner.setSelection(which);
                self.loadingText.setText(which == 1 ? "仅自己" : "全部好友");
                self.counterText.setText(which == 1 ? "仅自己可见。" : "仅向符合可见权限的双方好友展示。");
                // Only the non-zero mode dismisses the dialog itself here.
                dialog.dismiss();
                break;
        }
    }
}

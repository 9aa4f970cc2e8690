/*
 * Handles choices from a moment's action menu and from its delete confirmation. Kind 0 maps item 0
 * to the comment dialog and item 1 to a like toggle. Any other item opens a confirmation dialog
 * that the owner tracks. That dialog's delete button uses a kind 1 listener, which sends a DELETE
 * request for the moment's id with a PostResponseCallback for the reply.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class MomentMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MomentsView owner;
    public final JSONObject moment;
    public MomentMenuListener(MomentsView owner, JSONObject moment, int kind) { this.kind = kind; this.owner = owner; this.moment = moment; }
    @Override public final void onClick(DialogInterface d, int w) {
        switch(kind) {
            // Any item index other than 0 and 1 leads to the delete confirmation. The cancel
            // button passes a null listener, so it only closes the dialog.
            case 0: { MomentsView owner = this.owner; JSONObject moment = this.moment; if (w == 0) owner.showCommentDialog(moment); else if (w == 1) owner.toggleLike(moment); else owner.trackDialog(new AlertDialog.Builder(owner.activity).setTitle("删除这条动态？").setMessage("删除后好友将无法查看这条动态。").setNegativeButton("取消", null).setPositiveButton("删除", new MomentMenuListener(owner, moment, 1)).create()); break; }
            default: { MomentsView owner = this.owner; JSONObject moment = this.moment; owner.api.post("DELETE", "/chat/moments/" + moment.optString("id"), null, new PostResponseCallback(owner, moment, 0)); break; }
        }
    }
}

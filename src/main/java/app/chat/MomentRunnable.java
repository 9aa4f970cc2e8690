/*
 * Performs one action on a single moment for MomentsView, chosen by mode. The actions are
 * reloading the moment from the server, showing its action menu, toggling its like, or opening the
 * comment dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class MomentRunnable implements Runnable {
    /**
     * Modes 3 and above all open the comment dialog.
     */
    public final int mode;

    public final MomentsView host;

    public final JSONObject moment;

    public MomentRunnable(MomentsView momentsView, JSONObject jSONObject, int i) {
        this.mode = i;
        this.host = momentsView;
        this.moment = jSONObject;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MomentsView momentsView = this.host;
                ApiClient api = momentsView.api;
                JSONObject jSONObject = this.moment;
                // The reply goes to PostResponseCallback mode 1 together with the original moment
                // object.
                api.get("/chat/moments/" + jSONObject.optString("id"), new PostResponseCallback(momentsView, jSONObject, 1));
                return;
            case 1:
                JSONObject jSONObject4 = this.moment;
                // The menu always offers comment and either like or unlike, depending on the liked
                // flag. A delete entry is added only when owner_id equals the id in the host's
                // config. The chosen item is handled by MomentMenuListener mode 0.
                List<String> list = Arrays.asList(new String[]{"评论", jSONObject4.optBoolean("liked") ? "取消点赞" : "点赞"});
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size
                // and cannot take the extra entry.
                ArrayList<String> arrayList = new ArrayList<>(list);
                if (jSONObject4.optString("owner_id").equals(this.host.config.optString("id"))) {
                    arrayList.add("删除动态");
                }
                Activity activity = this.host.activity;
                this.host.trackDialog(new AlertDialog.Builder(activity).setItems((CharSequence[]) arrayList.toArray(new String[0]), new MomentMenuListener(this.host, jSONObject4, 0)).setNegativeButton("取消", null).create());
                return;
            case 2:
                this.host.toggleLike(this.moment);
                return;
            case 3:
                this.host.showCommentDialog(this.moment);
                return;
            default:
                this.host.showCommentDialog(this.moment);
                return;
        }
    }
}

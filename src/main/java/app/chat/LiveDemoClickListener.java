/*
 * Dispatches clicks on LiveDemoActivity controls by type. Types 0 and 2 call updateTabs with true
 * and false, type 1 hides the gift and quick panels, type 3 shows a room-info dialog, type 4 shows
 * a toast about the playback source, and any other type toggles playback.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import cn.cyvenor.qingchat.LiveDemoActivity;

import org.json.JSONObject;

public final class LiveDemoClickListener implements View.OnClickListener {
    public final int type;
    public final LiveDemoActivity activity;

    public LiveDemoClickListener(LiveDemoActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder;
        int type = this.type;
        LiveDemoActivity liveDemoActivity = this.activity;
        switch (type) {
            case 0: {


                liveDemoActivity.updateTabs(true);
                return;
            }
            case 1: {

                liveDemoActivity.giftPanel.setVisibility(View.GONE);
                liveDemoActivity.quickPanel.setVisibility(View.GONE);
                return;
            }
            case 2:
                liveDemoActivity.updateTabs(false);
                return;
            case 3:


                builder = new AlertDialog.Builder(liveDemoActivity).setTitle(liveDemoActivity.roomTitle);

                JSONObject info = liveDemoActivity.liveInfo;
                // The message falls back in stages. It shows a loading notice while liveInfo is
                // null. Otherwise it shows the description field, and when that field is absent it
                // shows a demo-mode notice or a generic introduction label.
                builder.setMessage((info == null ? "正在加载场次信息" : info.optString("description", liveDemoActivity.demoMode ? "模拟行情演示，非实时直播" : "本场直播介绍"))).setPositiveButton("知道了", null).show();
                return;
            case 4:
                // The toast text depends only on demoMode: a local demo video, or the
                // administrator-configured original-quality playback address.
                ChatUtils.showToast(liveDemoActivity, liveDemoActivity.demoMode ? "本地演示视频" : "当前使用管理员配置的原画播放地址");
                return;
            default: {


                liveDemoActivity.togglePlayback();
            }
        }
    }
}

/*
 * Loads and renders the list of logged-in devices through two chained requests. Stage 0 receives
 * the current session, keeps its id in the panel's currentFilter and requests /auth/list-sessions
 * with a stage 1 callback carrying the same requestId. Stage 1 splits the returned items into the
 * current device and the others, then rebuilds the list. Both stages do nothing if the panel
 * cannot show or if its generation no longer equals requestId, so replies from an older load are
 * dropped.
 */
package app.chat;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionListCallback implements JsonCallback {
    public final DeviceListPanel owner;
    public final int requestId;
    public final int stage;

    public SessionListCallback(DeviceListPanel owner, int requestId, int stage) {
        this.owner = owner;
        this.requestId = requestId;
        this.stage = stage;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        DeviceListPanel panel = owner;
        if (!panel.canShow() || requestId != panel.generation) return;
        switch (stage) {
            case 0:
                if (error != null) {
                    panel.showError(error);
                    return;
                }
                JSONObject session = result.optJSONObject("session");
                // A missing session or an empty id is reported as an error instead of going on,
                // because stage 1 needs the id to pick out the current device.
                if (session == null || session.optString("id").isEmpty()) {
                    panel.showError(new IllegalStateException("无法确认当前登录设备，请重新登录后查看"));
                    return;
                }
                // currentFilter carries the session id from stage 0 to stage 1.
                panel.currentFilter = session.optString("id");
                panel.api.get("/auth/list-sessions", new SessionListCallback(panel, requestId, 1));
                break;
            default:
                Activity a = panel.activity;
                if (error != null) {
                    panel.showError(error);
                    return;
                }
                String currentSessionId = panel.currentFilter;
                JSONArray items = result.optJSONArray("items");
                panel.currentFilter = currentSessionId;
                // Clears the earlier rows so that a repeated load replaces the list instead of
                // appending to it.
                panel.list.removeAllViews();
                LinearLayout notice = new LinearLayout(a);
                notice.setGravity(Gravity.CENTER_VERTICAL);
                notice.setPadding(panel.dp(16), panel.dp(18), panel.dp(16), panel.dp(18));
                notice.setBackground(panel.roundedBackground(0xFFE7F7EF, 14));
                notice.addView(new IconView2(a, "shield", 0xFF087B69), new LinearLayout.LayoutParams(panel.dp(38), panel.dp(38)));
                TextView body = panel.createLabel(15, 0xFF087B69, "查看登录设备，管理账号安全。\n不认识的设备，请及时退出登录。");
                body.setPadding(panel.dp(14), 0, 0, 0);
                // Width 0 with weight 1 lets the text take the space left after the 38 dp icon.
                notice.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
                panel.list.addView(notice);
                ArrayList<JSONObject> others = new ArrayList<>();
                JSONObject current = null;
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject device = items.optJSONObject(i);
                        // Null entries are skipped. A device whose id equals the current session
                        // id becomes current, and if several match the last one wins. All other
                        // devices go to others in server order.
                        if (device == null) continue;
                        if (device.optString("id").equals(currentSessionId)) current = device;
                        else others.add(device);
                    }
                }
                panel.addHeader("当前设备");
                if (current != null) panel.addDeviceRow(current, true);
                else panel.list.addView(panel.createLabel(14, 0xFF7D8DA2, "未能识别当前会话，重新进入页面刷新。"));
                // The header shows the count, for example 其他登录设备（3） for three other devices.
                panel.addHeader("其他登录设备（" + others.size() + "）");
                for (JSONObject device : others) panel.addDeviceRow(device, false);
                if (others.isEmpty()) panel.list.addView(panel.createLabel(14, 0xFF7D8DA2, "没有其他登录设备。"));
                TextView tip = panel.createLabel(13, 0xFF7D8DA2, "退出后，该设备需要重新登录才能使用。");
                tip.setPadding(0, panel.dp(12), 0, panel.dp(20));
                panel.list.addView(tip);
                TextView logoutAll = panel.createLabel(17, 0xFF087B69, "退出其他所有设备");
                logoutAll.setGravity(Gravity.CENTER);
                logoutAll.setPadding(0, panel.dp(14), 0, panel.dp(14));
                // Color 0 gives a transparent fill, so only the 1 dp stroke outlines the button.
                GradientDrawable b = panel.roundedBackground(0, 10);
                b.setStroke(panel.dp(1), 0xFF087B69);
                logoutAll.setBackground(b);
                // Enabled only when there is at least one other device and the current session id
                // is non-empty. When disabled, the button is drawn at 45% opacity and
                // ActionClickListener mode 1 does not receive taps.
                logoutAll.setEnabled(!others.isEmpty() && !currentSessionId.isEmpty());
                logoutAll.setAlpha(logoutAll.isEnabled() ? 1f : .45f);
                logoutAll.setOnClickListener(new ActionClickListener(panel, 1));
                panel.list.addView(logoutAll);
                TextView protectedNote = panel.createLabel(13, 0xFF7D8DA2, "当前设备将保持登录。");
                protectedNote.setGravity(Gravity.CENTER);
                protectedNote.setPadding(0, panel.dp(14), 0, 0);
                panel.list.addView(protectedNote);
                break;
        }
    }
}

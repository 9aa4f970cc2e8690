/*
 * Click handler for one login session row: mode 0 shows the device label, login and update times
 * and IP, and any other mode asks to confirm logging that session out.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

public final class SessionDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final DeviceListPanel owner;
    public final JSONObject session;

    public SessionDetailClickListener(DeviceListPanel owner, JSONObject session, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.showMessage(
                        ProfileView.deviceLabel(session)
                                + "\n登录时间：" + DeviceListPanel.formatTime(session.optString("createdAt"))
                                + "\n会话更新：" + DeviceListPanel.formatTime(session.optString("updatedAt"))
                                + "\n登录 IP："
                                + (ApiClient.optStringOrEmpty("ipAddress", session).isEmpty() ? "暂无记录" : session.optString("ipAddress")));
                break;
            default:
                owner.confirmLogout(session);
                break;
        }
    }
}

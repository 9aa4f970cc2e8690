/*
 * Click handler for DeviceListPanel whose kind picks one panel action: 0 refreshes the sessions, 1
 * asks to confirm logout, 2 closes the panel.
 */
package app.chat;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final DeviceListPanel owner;

    public ActionClickListener(DeviceListPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.refreshSessions();
                return;
            case 1:
                this.owner.confirmLogout(null);
                return;
            case 2:
                this.owner.close();
                return;
            default:
                // Any other kind shows a fixed note on how the list is built: names come from
                // login sessions, and times are the last session update rather than live status.
                this.owner.showMessage("设备信息依据登录会话识别，浏览器可能使用通用名称。时间为会话最近更新记录，并非实时在线状态。同一设备多次登录可能产生多个会话。");
                return;
        }
    }
}

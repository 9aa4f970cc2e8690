/*
 * Handles the buttons of a contact profile panel, with mode picking the action: close, open the
 * more menu, load the current user, add or message the contact, or choose a call type. Every mode
 * except close first checks that the panel is active. Modes 2 and 3 also require that the panel is
 * not busy, and they set busy before calling the API.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserProfileActionListener implements View.OnClickListener {
  public final int mode;
  public final ContactProfileView profile;

  public UserProfileActionListener(ContactProfileView profile, int mode) {
    this.mode = mode;
    this.profile = profile;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        profile.close();
        break;
      }
      case 1: {
        ContactProfileView menuPanel = profile;
        if (!menuPanel.isActive())
          break;
        // Block and delete appear only for friends; ContactActionListener mode 0 gets the tapped
        // index in whichever array is shown.
        String[] items = menuPanel.isFriend() ? new String[] { "复制期聊号", "复制用户 ID", "加入黑名单", "删除好友" } : new String[] { "复制期聊号", "复制用户 ID" };
        AlertDialog menu = new AlertDialog.Builder(menuPanel.activity).setTitle("用户资料").setItems(items, new ContactActionListener(menuPanel, 0)).setNegativeButton("取消", null).create();
        menuPanel.showDialog(menu);
        break;
      }
      case 2: {
        ContactProfileView panel = profile;
        if (!panel.isActive() || panel.busy)
          break;
        panel.busy = true;
        panel.api.get("/chat/me", new DialogCallback(panel, 0));
        break;
      }
      case 3: {
        ContactProfileView panel2 = profile;
        if (!panel2.isActive() || panel2.busy)
          break;
        // Incoming and blocked states get a prompt or an unblock confirmation instead of a
        // request, and the outgoing state does nothing.
        String state = panel2.contact.optString("state");
        if (state.equals("incoming")) {
          panel2.showAlert("好友申请", "请到 联系人 → 新朋友 处理此申请。");
          break;
        }
        if (state.equals("blocked")) {
          panel2.confirmAction("unblock");
          break;
        }
        if (state.equals("outgoing"))
          break;
        panel2.busy = true;
        panel2.populate();
        // A friend gets a direct conversation with their id as the only member, and anyone else is
        // sent a contact request by id.
        boolean direct = panel2.isFriend();
        JSONObject contact = panel2.contact;
        String path = direct ? "/chat/conversations" : "/chat/contacts";
        JSONObject payload = direct ? ApiClient.jsonOf("kind", "direct", "members", new JSONArray().put(contact.optString("id"))) : ApiClient.jsonOf("id", contact.optString("id"));
        JsonCallback callback = new ResultCallback3(1, panel2, contact, direct);
        panel2.api.post("POST", path, payload, callback);
        break;
      }
      default:
        ContactProfileView panel2 = profile;
        // Calls are offered only to friends, and not while busy.
        if (!panel2.isActive() || !panel2.isFriend() || panel2.busy)
          break;
        Dialog menu2 = new AlertDialog.Builder(panel2.activity).setTitle("发起通话").setItems(new String[] { "语音通话", "视频通话" }, new ContactActionListener(panel2, 1)).setNegativeButton("取消", null).create();
        panel2.dialogs.add(menu2);
        menu2.show();
        break;
    }
  }
}

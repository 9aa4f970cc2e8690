/*
 * One listener class shared by many dialogs. kind picks a case, and target is cast to the type
 * that case expects, so a mismatched pair fails with ClassCastException only when the button is
 * clicked. Cases either record the tapped index, update a panel's state and reload it, open a
 * follow-up dialog, or launch a system settings screen. Kinds above 17 all fall into the default
 * branch.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.QingScanActivity;

import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class DialogClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * kind and target are stored unchecked; their pairing must match the casts in onClick.
     */
    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Stores the tapped index in slot 0 of the array, so the array's owner can read the
            // choice after the click.
            case 0: ((int[]) target)[0] = which; return;
            case 1: {
                AccountSwitchDialog dialogRef = (AccountSwitchDialog) target;
                TextView login = dialogRef.loginButton;
                // shown acts as a once-only guard: after the first accepted tap, later taps do
                // nothing. Both buttons are disabled and the system dialog is made non-cancelable
                // while the switch runs.
                if (dialogRef.isValid() && !dialogRef.shown) {
                    dialogRef.shown = true;
                    dialogRef.statusText.setText("");
                    login.setEnabled(false);
                    dialogRef.cancelButton.setEnabled(false);
                    login.setText("正在切换…");
                    if (dialogRef.systemDialog != null) {
                        dialogRef.systemDialog.setCancelable(false);
                    }
                    dialogRef.listener.accept(new SwitchResultConsumer(dialogRef, 0));
                }
                return;
            }
            case 2: {
                ChatArchivePanel dialogRef2 = (ChatArchivePanel) target;
                // Item 0 clears the date filter by widening the range to 0..Long.MAX_VALUE and
                // reloading. Any other item opens the date picker instead.
                if (which == 0) {
                    dialogRef2.fromTime = 0L;
                    dialogRef2.toTime = Long.MAX_VALUE;
                    dialogRef2.dateFilter.setText("日期范围 ⌄");
                    dialogRef2.loadPage(false);
                } else {
                    dialogRef2.showDatePicker(0L, false);
                }
                return;
            }
            case 3: {
                CallActivity dialogRef3 = (CallActivity) ((ListenerRegistry) target).owner;
                // An incoming call that was neither answered nor connected ends as "reject". Every
                // other state ends as "hangup".
                dialogRef3.endWithReason(dialogRef3.incoming && !dialogRef3.answered && !dialogRef3.connected ? "reject" : "hangup", "通话已结束");
                return;
            }
            case 4: ((ChatSettingsPanel) target).notifySelected("clear"); return;
            case 5: ((FileDownloadDialog) target).close(); return;
            case 6: {
                GroupInfoPage dialogRef4 = (GroupInfoPage) target;
                if (dialogRef4.isAlive()) {
                    // Item 0 transfers ownership, but only if the group can be edited. Other items
                    // start disbanding, which asks for the full group name in a text field.
                    if (which == 0) {
                        if (!dialogRef4.canEdit()) dialogRef4.showInfo("群组受限", "此群组暂不能修改。");
                        else dialogRef4.pickMember("选择新群主", new GroupActionConsumer(dialogRef4, 4), true);
                    } else {
                        EditText disband = dialogRef4.newEditText(60, 1, "输入完整群名确认");
                        dialogRef4.showEditDialog("解散群聊", disband, null, new GroupEditTask(dialogRef4, disband, 2));
                    }
                }
                return;
            }
            case 7: {
                IndexConsumer dialogRef5 = (IndexConsumer) target;
                // Dismisses first, so the consumer runs with the dialog already closed.
                dialog.dismiss();
                dialogRef5.accept(which);
                return;
            }
            case 8: {
                MarketPanel dialogRef6 = (MarketPanel) target;
                // Clearing the query before showList makes the list show unfiltered.
                dialogRef6.query = "";
                dialogRef6.showList();
                return;
            }
            // The permission result comes back to the activity under request code 320.
            case 9: ((TipPresenter) target).activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 320); return;
            case 10: ((AlertDialog) target).dismiss(); return;
            case 11: {
                PrivacySettingsView dialogRef7 = (PrivacySettingsView) target;
                Activity activity = dialogRef7.activity;
                try {
                    // Opens the app's details screen through a package: URI. Any exception goes to
                    // resultCallback.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    dialogRef7.resultCallback.accept(e);
                }
                return;
            }
            case 12: {
                QingScanActivity dialogRef8 = (QingScanActivity) target;
                try {
                    // Only a missing settings activity is caught here, and it is answered with a
                    // toast asking to enable the camera permission.
                    dialogRef8.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + dialogRef8.getPackageName())));
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(dialogRef8, "请在系统设置中开启相机权限", 0).show();
                }
                return;
            }
            case 13: {
                SettingsPage dialogRef9 = (SettingsPage) target;
                dialogRef9.startIntent(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", dialogRef9.activity.getPackageName()));
                return;
            }
            case 14: {
                ContactLabelsPage dialogRef10 = (ContactLabelsPage) target;
                // The label is looked up by the tapped index before the isActive check. Its name
                // becomes the title of a three-item sub-menu.
                JSONObject label = (JSONObject) dialogRef10.labels.get(which);
                if (dialogRef10.isActive()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogRef10.activity).setTitle(label.optString("name")).setItems(new String[]{"管理成员", "重命名", "删除标签"}, new TagDialogClickListener(dialogRef10, label, 0));
                    builder.setNegativeButton("取消", null);
                    dialogRef10.showDialog(builder.create());
                }
                return;
            }
            case 15: {
                FundPanel dialogRef11 = (FundPanel) target;
                // Maps item 0, 1 or 2 to 7, 30 or 90 days; for example, which 1 gives 30. An index
                // above 2 throws ArrayIndexOutOfBoundsException before fundStore reloads.
                dialogRef11.historyDays = (new int[]{7, 30, 90})[which];
                dialogRef11.fundStore.run();
                return;
            }
            case 16: ((IntConsumer) target).accept(0); return;
            case 17: ((OrderSubmitTask) target).run(); return;
            // Any kind above 17 lands here and finishes the activity held by the ActivityCallback.
            default: ((ActivityCallback) target).activity.finish(); return;
        }
    }
}

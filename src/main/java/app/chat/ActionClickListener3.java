/*
 * Routes a click to one of many actions, with the int kind choosing both the type that target is
 * cast to and the call made on it. Both fields are fixed at construction, so each view gets one
 * listener object bound to one action. A target that does not match its kind fails with
 * ClassCastException on the first click, not when the listener is built.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.chat.widget.MomentsAdapter;
import cn.cyvenor.qingchat.ChatCaptureActivity;
import cn.cyvenor.qingchat.FinanceMarketActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * 按 kind 分派到不同目标对象的点击监听器。
 */
public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * Cases 0 to 15 are matched exactly; any other value, including negatives, falls to the
     * default branch and needs a GameRecordsView target.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: ((CallActionRunnable) target).run(); break;
            case 1: {
                ChatCaptureActivity self = (ChatCaptureActivity) target;
                // A flip is ignored while a capture is running; otherwise the facing flag is
                // toggled first so that bindCamera(false) rebinds using the new side.
                if (!self.capturing) {
                    self.frontCamera = !self.frontCamera;
                    self.bindCamera(false);
                }
                break;
            }
            case 2: ((ChatSettingsPanel) target).notifySelected("profile"); break;
            case 3: ((ChatActionRunnable) target).run(); break;
            case 4: ((ChatActionRunnable) target).run(); break;
            case 5: {
                MomentsAdapter adapter = (MomentsAdapter) target;
                // This reaches the activity through adapter.owner, which must be a
                // ContactsPanel.
                NativeChatActivity activity = ((ContactsPanel) adapter.owner).controller.activity;
                activity.loadContacts();
                break;
            }
            case 6: ((FileDownloadDialog) target).startDownload(); break;
            case 7: {
                FinanceMarketActivity self = (FinanceMarketActivity) target;
                // The positive button has a null listener, so pressing it only dismisses the
                // dialog.
                new AlertDialog.Builder(self)
                        .setTitle("报价说明")
                        .setMessage("行情约每10秒刷新。经纪商 CFD 参考价、交易所期货、指数点位和现货报价各有不同，以每个品种的报价说明为准。")
                        .setPositiveButton("关闭", null)
                        .show();
                break;
            }
            case 8: {
                ForwardDialog self = (ForwardDialog) target;
                // pendingLoad may be unset, so the click does nothing until a load action has been
                // stored.
                if (self.pendingLoad != null) {
                    self.pendingLoad.run();
                }
                break;
            }
            // Forwards the click to another view, which then runs that view's own click listener.
            case 9: ((TextView) target).performClick(); break;
            case 10: ((ChatPayloadTask) target).run(); break;
            case 11: ((TipPresenter) target).releaseOverlay(); break;
            case 12: ((MessageViewHolder) target).actionView.performClick(); break;
            case 13: ((PrivacySettingsView) target).close(); break;
            case 14: ((SettingsPage) target).close(); break;
            case 15: ((DownloadTask) target).run(); break;
            // Any kind outside 0 to 15 lands here, and the dialog is built on the records view's
            // context rather than on an activity.
            default: {
                GameRecordsView self = (GameRecordsView) target;
                new AlertDialog.Builder(self.context)
                        .setTitle("交易规则")
                        .setMessage("订单持续持有，直到服务器收到的行情触及正向或反向目标。")
                        .setPositiveButton("关闭", null)
                        .show();
                break;
            }
        }
    }
}

/*
 * Carries out one deferred action on the chat screen, chosen by an integer id fixed at
 * construction, so a single Runnable type can be posted for many buttons and callbacks. Each run
 * reads and writes the activity's fields and calls its methods directly, so it must run on the
 * thread that owns the activity's views. Ids without a case of their own, such as 25, fall through
 * to showing the chat list.
 */
package app.chat;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

/** Runs one of the chat screen's deferred UI actions, chosen by its id. */
public final class ChatActionRunnable implements Runnable {
   public final int actionId;
   public final NativeChatActivity activity;

   public ChatActionRunnable(NativeChatActivity activity, int actionId) {
      this.actionId = actionId;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.actionId) {
         case 0:
            // The refresh is skipped when the screen is paused or already destroyed, so a late
            // post does nothing.
            if (this.activity.resumed && !this.activity.isDestroyed()) {
               this.activity.refreshMe();
            }
            return;
         case 1:
            // 8 is View.GONE, so the attachment panel leaves the layout and focus goes back to the
            // text input.
            this.activity.attachPanelLayout.setVisibility(8);
            this.activity.inputField.requestFocus();
            return;
         case 2:
            this.activity.markRead();
            return;
         case 3:
            // Does the same as id 20: the update check the user asked for.
            this.activity.appUpdateManager.check(false);
            return;
         case 4:
            // Nothing happens while busy or with no signed-in user. During a call or an upload the
            // user only gets a toast asking them to finish first.
            if (!this.activity.busy && this.activity.currentUser != null) {
               if (!CallActivity.callActive && !this.activity.uploading) {
                  // Any open account dialog and profile view are closed before a new dialog
                  // replaces the field.
                  if (this.activity.accountSwitchDialog != null) {
                     this.activity.accountSwitchDialog.close();
                  }

                  if (this.activity.profileView != null) {
                     this.activity.profileView.close();
                  }

                  String userId = this.activity.currentUserId();
                  AccountSwitchDialog dialog = this.activity.accountSwitchDialog = new AccountSwitchDialog(this.activity, this.activity.currentUser, new ChatActiveCheck(2, this.activity, userId), new NativeChatConsumer(this.activity, 4));
                  ApiClient api = this.activity.api;
                  ChatResultHandler resultHandler = new ChatResultHandler(this.activity, 3);
                  GenericCallback callback = new GenericCallback(this.activity, dialog, userId, 6);
                  // The contact request is submitted before the dialog is shown, and its callback
                  // is given this dialog and the user id captured above.
                  api.submit(api.contactPool, resultHandler, callback);
                  dialog = this.activity.accountSwitchDialog;
                  Context context = dialog.activity;
                  // The system dialog is built only when isValid passes. Otherwise the field keeps
                  // a dialog that is never shown.
                  if (dialog.isValid()) {
                     dialog.systemDialog = new Dialog(context);
                     ScrollView scrollView = new ScrollView(context);
                     scrollView.addView(dialog.rootLayout);
                     dialog.systemDialog.setContentView(scrollView);
                     dialog.systemDialog.setOnDismissListener(new DismissListener(2, dialog));
                     dialog.systemDialog.show();
                     dialog.systemDialog.setCanceledOnTouchOutside(false);
                     if (dialog.systemDialog.getWindow() != null) {
                        dialog.systemDialog.getWindow().setBackgroundDrawableResource(17170445);
                        // The width is toPx(380), capped at the screen width minus toPx(32). For
                        // example, on a 1080 px screen where these convert to 1140 and 96 px, the
                        // width is min(1140, 984) = 984. A height of -2 wraps the content.
                        dialog.systemDialog.getWindow().setLayout(Math.min(dialog.toPx(380), context.getResources().getDisplayMetrics().widthPixels - dialog.toPx(32)), -2);
                     }
                  }
               } else {
                  this.activity.toast("请先结束通话或等待文件发送完成，再切换账号");
               }
            }

            return;
         case 5:
            this.activity.showMomentsPage();
            return;
         case 6:
            this.activity.refreshMe();
            return;
         case 7:
            try {
               // Opens the system wireless settings. If no activity handles that intent, a short
               // toast tells the user to check the network in system settings instead.
               this.activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
               return;
            } catch (ActivityNotFoundException e) {
               Toast.makeText(this.activity, "请在系统设置中检查网络", 0).show();
               return;
            }
         case 8:
            this.activity.startQrScan();
            return;
         case 9:
            this.activity.loadMessages(false);
            return;
         case 10:
            this.activity.saveDraft();
            // The draft is saved while the conversation is still set. Only then is the
            // conversation cleared and the generation counter advanced, before the list page and
            // messages reload.
            this.activity.currentConversation = null;
            this.activity.sessionGeneration++;
            this.activity.showChatListPage();
            this.activity.loadMessages(false);
            return;
         case 11:
            if (this.activity.momentsView == null) {
               return;
            } else {
               // Counts the free image slots, never below zero. With maxImages 9 and 4 selected, 5
               // remain and the picker opens; with 9 selected it returns at once.
               int remaining = Math.max(0, this.activity.momentsView.maxImages - this.activity.momentsView.selectedImages.size());
               if (remaining == 0) {
                  return;
               } else {
                  NativeChatActivity owner = this.activity;
                  // The moments view, its edit dialog and the current user id are stored on the
                  // activity before the picker opens.
                  MomentsView moments = owner.pendingMoments = this.activity.momentsView;
                  owner.pendingDialog = moments.editDialog;
                  this.activity.pendingUserId = this.activity.currentUserId();
                  // The picker takes image documents; the free-slot count is checked again when
                  // the picked images come back.
                  this.activity.pickImageLauncher.launch(new String[]{"image/*"});
                  return;
               }
            }
         case 12:
            this.activity.loadContacts();
            this.activity.loadMessages(false);
            return;
         case 13:
            this.activity.showLoginDialog();
            return;
         case 14:
            this.activity.showSearchDialog();
            return;
         case 15:
            this.activity.startActivity((new Intent(this.activity, LiveDemoActivity.class)).putExtra("fragment", "default-live"));
            return;
         case 16:
            this.activity.loadMessages(false);
            this.activity.loadFriendRequests();
            if (this.activity.groupAnnouncement != null) {
               this.activity.groupAnnouncement.loadGroup();
            }

            return;
         case 17:
            // Clears the busy flag set elsewhere and shows the content again before refreshing.
            this.activity.busy = false;
            this.activity.rootLayout.setVisibility(0);
            this.activity.refreshMe();
            return;
         case 18:
            if (this.activity.tipPresenter != null) {
               this.activity.tipPresenter.reset();
            }

            // busy is set before the login screen is launched; the result handler clears it.
            this.activity.busy = true;
            this.activity.hideKeyboard();
            this.activity.launcher.launch((new Intent(this.activity, MainActivity.class)));
            return;
         case 19:
            // Opens the same login screen as id 18, but on its register page. Unlike 18, busy is
            // not set and the keyboard is left as it is.
            this.activity.launcher.launch((new Intent(this.activity, MainActivity.class)).putExtra("authPage", "register"));
            return;
         case 20:
            this.activity.appUpdateManager.check(false);
            return;
         case 21:
            this.activity.confirmLogout();
            return;
         case 22:
            this.activity.loadMessages(false);
            return;
         case 23:
            this.activity.switchTab(3);
            return;
         case 24:
            this.activity.saveDraft();
            return;
         default:
            // Reached by any id without its own case, including 25, which the market panel uses.
            this.activity.showChatListPage();
      }
   }
}

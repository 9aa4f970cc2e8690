/*
 * Runs one profile-screen action chosen by an integer code. Code 0 runs footerAction only when
 * canShow allows it. Code 1 builds a full-screen SettingsPage. Codes 2 to 9 open profile dialogs,
 * record lists, feedback or QR views.
 */
package app.chat;

import android.app.Dialog;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

public final class ActionRunnable implements Runnable {
  public final int action;public final ProfileView controller;
  public ActionRunnable(ProfileView controller,int action){this.action=action;this.controller=controller;}
  /**
   * The open profile dialog and the previous resourceHolder are closed first, and the new page is
   * stored before it is shown, so only one settings page is held at a time.
   */
  @Override public void run(){switch(action){case 0:if(controller.canShow())controller.footerAction.run();break;case 1:{if(controller.profileDialog!=null)controller.profileDialog.close();if(controller.resourceHolder!=null)controller.resourceHolder.close();SettingsPage page=new SettingsPage(controller.activity,new FlagSupplier(3,controller),new ProfileActionHandler(controller,1));controller.resourceHolder=page;
      // The dialog is created and shown only when page.canOpen() allows it, and dismissing it
      // reaches the page through DismissListener code 19.
      if(page.canOpen()){(page.dialog=new Dialog(page.activity,android.R.style.Theme_Material_Light_NoActionBar)).setContentView(page.root);page.dialog.setOnDismissListener(new DismissListener(19,page));page.dialog.show();Window window=page.dialog.getWindow();
        // The -1,-1 layout is MATCH_PARENT in both directions, and both system bars take the
        // page's background colour.
        if(window!=null){window.setLayout(-1,-1);window.setStatusBarColor(0xFFFAFBF8);window.setNavigationBarColor(0xFFFAFBF8);
          // Dark status and navigation bar icons on the light background
          new WindowInsetsControllerCompat(window,window.getDecorView()).setAppearanceLightStatusBars(true);
          new WindowInsetsControllerCompat(window,window.getDecorView()).setAppearanceLightNavigationBars(true);}}
      break;}
    // Codes 3 to 5 pick a record type, and code 7 fetches feedback through ProfileActionHandler
    // code 0. Any other unlisted code opens feedback prefilled with the data-handling request
    // text.
    case 2:controller.showProfileDialog();break;case 3:controller.onSettingsClick.accept(RecordType.WITHDRAWAL);break;case 4:controller.onSettingsClick.accept(RecordType.TRADES);break;case 5:controller.onSettingsClick.accept(RecordType.RECHARGE);break;case 6:controller.showFeedbackDialog("");break;case 7:controller.session.get("/chat/feedback",new ResultDispatcher(controller,new ProfileActionHandler(controller,0),12));break;case 8:controller.showPanelDialog();break;case 9:controller.showHandleQr();break;default:controller.showFeedbackDialog("账号与数据处理申请：请说明需要处理的事项。");}}
}

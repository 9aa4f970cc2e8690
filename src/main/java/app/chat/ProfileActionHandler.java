/*
 * Handles three kinds of results for the profile view, chosen by action code. Code 0 turns a
 * feedback response into text, one block per item with a status label, the body and an optional
 * reply, and shows it in a dialog. Code 1 routes a menu key to the matching ProfileView action;
 * for "privacy" it builds and shows a full-screen PrivacySettingsView dialog. Any other code
 * stores the payload as the new profile data, hands it to onDeviceClick and rebuilds the content.
 */
package app.chat;

import android.app.AlertDialog;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ProfileActionHandler implements Consumer {
    public final int action;
    public final ProfileView host;

    public ProfileActionHandler(ProfileView view, int actionCode) {
        action = actionCode;
        host = view;
    }

    @Override
    public final void accept(Object payload) {
        switch (action) {
            case 0: {
                JSONObject response = (JSONObject) payload;
                StringBuilder feedText = new StringBuilder();
                ArrayList entries = MomentsView.toObjectList(response.optJSONArray("items"));
                int count = entries.size();
                for (int i = 0; i < count; i++) {
                    Object item = entries.get(i);
                    JSONObject entry = (JSONObject) item;
                    String status = entry.optString("status");
                    // Only "resolved" and "reviewing" have their own labels. Every other status,
                    // including a missing one that optString returns as empty, gets the third
                    // label.
                    if (status.equals("resolved")) {
                        status = "已解决";
                    } else if (status.equals("reviewing")) {
                        status = "处理中";
                    } else {
                        status = "待处理";
                    }
                    feedText.append(status);
                    // Each block is a status line, the body, an optional reply line and then a
                    // blank line.
                    feedText.append("\n").append(entry.optString("body")).append("\n");
                    String reply = ApiClient.optStringOrEmpty("reply", entry);
                    if (!reply.isEmpty()) {
                        feedText.append("回复：").append(reply).append("\n");
                    }
                    feedText.append("\n");
                }
                // An empty builder means there were no entries, so placeholder text is shown
                // instead.
                String message = feedText.length() == 0 ? "暂未提交反馈" : feedText.toString();
                host.showDialog(new AlertDialog.Builder(host.activity)
                        .setTitle("我的反馈")
                        .setMessage(message)
                        .setPositiveButton("知道了", null)
                        .create());
                break;
            }
            case 1:
                String key = (String) payload;
                // Keys are acted on only when host.canShow() holds; otherwise, and for unknown
                // keys, nothing happens.
                if (host.canShow()) {
                    switch (key) {
                        case "favorites":
                            // showTradeRecords takes true for favorites and false for history;
                            // showSheet below takes false for profile and true for security.
                            host.showTradeRecords(true);
                            break;
                        case "logout":
                            host.onSuccess.run();
                            break;
                        case "switch":
                            host.headerAction.run();
                            break;
                        case "update":
                            host.onUpdate.run();
                            break;
                        case "privacy": {
                            // Any previously opened privacy page is closed before the new one
                            // replaces it in taskHolder.
                            PrivacySettingsView closable = host.taskHolder;
                            if (closable != null) closable.close();
                            PrivacySettingsView page = new PrivacySettingsView(host.activity, host.session, new FlagSupplier(3, host), host.onError);
                            host.taskHolder = page;
                            // The new page is kept in taskHolder even when it cannot show dialogs,
                            // in which case no dialog is created.
                            if (!page.canShowDialogs()) {
                                break;
                            }
                            (page.dialog = new LoadingDialog(page, page.activity)).setContentView(page.rootLayout);
                            page.dialog.setOnDismissListener(new DismissListener(17, page));
                            page.dialog.show();
                            Window window = page.dialog.getWindow();
                            if (window != null) {
                                // -1 is MATCH_PARENT, so the dialog window fills the screen in
                                // both directions.
                                window.setLayout(-1, -1);
                                window.setStatusBarColor(-459526);
                                window.setNavigationBarColor(-459526);
                                // Light bars give dark icons over the light bar color.
                                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
                            }
                            break;
                        }
                        case "profile":
                            host.showSheet(false);
                            break;
                        case "feedback":
                            host.showFeedbackDialog("");
                            break;
                        case "history":
                            host.showTradeRecords(false);
                            break;
                        case "security":
                            host.showSheet(true);
                            break;
                        case "devices":
                            host.showPanelDialog();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                // The payload must be a JSONObject. It is stored on the view before onDeviceClick
                // receives it and buildContent rebuilds the view.
                ProfileView view = host;
                view.profileData = (JSONObject) payload;
                view.onDeviceClick.accept(view.profileData);
                view.buildContent();
                break;
        }
    }
}

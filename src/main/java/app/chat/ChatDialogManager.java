/*
 * Owns the full-screen panels, sheets and contact popups opened from a chat activity, and tears
 * them all down together. showPanel picks a panel by subtab; each single-slot panel replaces and
 * closes its predecessor, while block-list sheets and contact popups accumulate in lists. Every
 * child receives new FlagSupplier(1, this) as its liveness check plus the shared callbacks given
 * to the constructor. close() sets closed first, so canShow() fails from then on, and it closes
 * every child it still holds.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 全屏面板 / 列表 / 弹层的统一生命周期管理器。
 */
public final class ChatDialogManager implements AutoCloseable {
    public final NativeChatActivity activity;
    public final ApiClient api;
    public final BooleanSupplier isAlive;
    public final Runnable onBack;
    public final Consumer<JSONObject> onSelect;
    public final Consumer<Exception> onError;

    /**
     * close() dismisses and clears these; nothing in this class adds to the list.
     */
    public final ArrayList<AlertDialog> pendingDialogs = new ArrayList<>();
    public boolean closed;

    /**
     * At most one instance of each of these three panels is kept; opening a new one closes the old
     * one first.
     */
    public FriendRequestsPanel conversationPanel;
    public ContactLabelsPage profilePanel;
    public GroupListPanel groupPanel;

    public String searchKeyword = "";
    public Runnable reloadAction = new ClassInitTask(9);

    /**
     * Sheets and popups are never replaced, only appended, so several can be open at once until
     * close() runs.
     */
    public final ArrayList<BlockListPage> sheets = new ArrayList<>();
    /**
     * Copied into each new FriendRequestsPanel as its dismiss callback; a later change does not
     * reach a panel that is already open.
     */
    public Runnable pendingAction;
    public final ArrayList<ContactProfileView> popups = new ArrayList<>();

    public ChatDialogManager(NativeChatActivity activity, ApiClient api, BooleanSupplier isAlive,
                             Runnable onBack, Consumer<JSONObject> onSelect, Consumer<Exception> onError) {
        this.activity = activity;
        this.api = api;
        this.isAlive = isAlive;
        this.onBack = onBack;
        this.onSelect = onSelect;
        this.onError = onError;
    }

    /**
     * All three conditions must hold: not closed by this manager, activity not finishing, and the
     * injected liveness check still true.
     */
    public final boolean canShow() {
        return !closed && !activity.isFinishing() && isAlive.getAsBoolean();
    }

    /**
     * 按类型打开对应的面板。
     */
    public final void showPanel(int subtab) {
        // Mapping: 0 friend requests, 1 and 2 the block-list sheet (true only for 1), 3 the group
        // list, and any other value, negative ones included, the contact-labels page. showPanel
        // does not call canShow(); each panel's isActive() decides whether it is shown.
        if (subtab == 0) {
            if (conversationPanel != null) conversationPanel.close();
            conversationPanel = new FriendRequestsPanel(activity, api, new FlagSupplier(1, this),
                    onBack, new FriendProfileConsumer(this, 2), onError);
            conversationPanel.dismissCallback = pendingAction;
            if (conversationPanel.isActive()) {
                FriendRequestsPanel panel = conversationPanel;
                // Each panel's dialog is created and wired here rather than by the panel, and the
                // dismiss listener is attached before show() so a dismissal right after showing is
                // still reported.
                panel.dialog = new Dialog(panel.activity, android.R.style.Theme_Material_Light_NoActionBar);
                panel.dialog.setContentView(panel.rootLayout);
                panel.dialog.setOnDismissListener(new DismissListener(15, panel));
                panel.dialog.show();
                Window window = panel.dialog.getWindow();
                if (window != null) {
                    // -1 for both dimensions is MATCH_PARENT, so the dialog fills the whole window
                    // instead of wrapping its content.
                    window.setLayout(-1, -1);
                    WindowCompat.setDecorFitsSystemWindows(window, true);
                    window.setSoftInputMode(16);
                    window.setStatusBarColor(-460298);
                    window.setNavigationBarColor(-460298);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
                }
                // Loading starts only after the dialog is on screen, so results arrive into a
                // visible panel.
                panel.loadRequests();
            }
        } else if (subtab == 1 || subtab == 2) {
            BlockListPage sheet = new BlockListPage(activity, api, subtab == 1,
                    new FlagSupplier(1, this), onBack, onError);
            sheets.add(sheet);
            sheet.show();
        } else if (subtab == 3) {
            // The old group panel is closed before the field is overwritten, since otherwise its
            // dialog would stay open with no reference left to close it.
            if (groupPanel != null) groupPanel.close();
            // The current searchKeyword and reloadAction are passed in at creation, so later
            // changes to those fields affect only panels opened afterwards.
            groupPanel = new GroupListPanel(activity, api, searchKeyword, new FlagSupplier(1, this),
                    reloadAction, onSelect, onError);
            if (groupPanel.isActive()) {
                GroupListPanel panel = groupPanel;
                panel.dialog = new Dialog(panel.activity, android.R.style.Theme_Material_Light_NoActionBar);
                panel.dialog.setContentView(panel.root);
                panel.dialog.setOnDismissListener(new DismissListener(11, panel));
                panel.dialog.show();
                Window window = panel.dialog.getWindow();
                if (window != null) {
                    window.setLayout(-1, -1);
                    window.setStatusBarColor(-459526);
                    window.setNavigationBarColor(-459526);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
                }
                // isActive() is checked a second time after show() before the request is sent.
                if (panel.isActive()) {
                    // 递增序号，用于丢弃过期的列表响应
                    int seq = ++panel.closeCount;
                    panel.api.get("/chat/conversations", new ResponseDispatcher(panel, seq, 2));
                }
            }
        } else {
            if (profilePanel != null) profilePanel.close();
            profilePanel = new ContactLabelsPage(activity, api, new FlagSupplier(1, this),
                    onBack, new FriendProfileConsumer(this, 3), onError);
            if (profilePanel.isActive()) {
                ContactLabelsPage panel = profilePanel;
                panel.dialog = new Dialog(panel.activity, android.R.style.Theme_Material_Light_NoActionBar);
                panel.dialog.setContentView(panel.rootLayout);
                panel.dialog.setOnDismissListener(new DismissListener(20, panel));
                panel.dialog.show();
                Window window = panel.dialog.getWindow();
                if (window != null) {
                    window.setLayout(-1, -1);
                    window.setStatusBarColor(-459526);
                    window.setNavigationBarColor(-459526);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
                }
                panel.reload();
            }
        }
    }

    /**
     * Uri.encode percent-encodes the id, so characters such as "/" or a space stay inside one path
     * segment; id "a b" becomes "a%20b".
     */
    public final void openProfile(JSONObject user) {
        // optString yields an empty string when "id" is missing, which produces the path
        // "/chat/contacts//profile".
        String uid = user.optString("id");
        api.get("/chat/contacts/" + Uri.encode(uid) + "/profile",
                new ResultDispatcher(this, new FriendProfileConsumer(this, user), 5));
    }

    /**
     * A search result carries no relationship, so it is looked up first: a friend opens the
     * profile, anyone else the contact card.
     */
    public final void openResult(JSONObject user) {
        // Uses the same result code 5 as openProfile, but the consumer's mode 2 takes the place of
        // the user object.
        api.get("/chat/relationships/" + Uri.encode(user.optString("id")),
                new ResultDispatcher(this, new FriendProfileConsumer(this, 2), 5));
    }

    public final void showContactCard(JSONObject user) {
        // Refuses to open once the manager is closed or the activity is going away, because a
        // popup created then would never be tracked for cleanup.
        if (!canShow()) return;
        ContactProfileView popup = new ContactProfileView(activity, api, user,
                new FlagSupplier(1, this), onBack, onSelect,
                new FriendProfileConsumer(this, 1), onError);
        // The popup is recorded before isActive() is checked, so close() also reaches popups that
        // were never shown.
        popups.add(popup);
        if (popup.isActive()) {
            popup.dialog = new Dialog(popup.activity, android.R.style.Theme_Material_Light_NoActionBar);
            popup.dialog.setContentView(popup.root);
            popup.dialog.setOnDismissListener(new DismissListener(21, popup));
            popup.dialog.show();
            Window window = popup.dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -1);
                // A transparent window background here differs from the panels, which keep the
                // theme background.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowCompat.setDecorFitsSystemWindows(window, true);
                window.setStatusBarColor(-787209);
                window.setNavigationBarColor(-787209);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
            }
        }
    }

    @Override
    public final void close() {
        // Set before any child is closed, so code triggered by those closes sees canShow() return
        // false and cannot open new dialogs.
        closed = true;
        if (conversationPanel != null) conversationPanel.close();
        if (profilePanel != null) profilePanel.close();
        if (groupPanel != null) groupPanel.close();
        for (BlockListPage sheet : sheets) sheet.close();
        sheets.clear();
        for (ContactProfileView popup : popups) popup.close();
        popups.clear();
        // Dismissal runs on a copy, so changes to pendingDialogs made while a dialog dismisses
        // cannot disturb the loop.
        ArrayList<AlertDialog> dialogs = new ArrayList<>(pendingDialogs);
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        pendingDialogs.clear();
    }
}

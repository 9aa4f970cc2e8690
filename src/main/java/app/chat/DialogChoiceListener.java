/*
 * One dialog click listener that chooses by kind among 23 handlers for chat, settings, calendar
 * and trading screens. target is the screen object that the branch casts to. payload is the extra
 * value captured when the dialog was built: a list indexed by which, a JSON record, a string, an
 * EditText or a callback. which is the index of the tapped item and is read only by the list-based
 * branches and kind 16. Many branches first check that their screen can still show, or is not
 * busy, and do nothing otherwise.
 */
package app.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.List;

import org.json.JSONObject;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; 22 and any higher value take the default relationship branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Parameters come as (target, payload, kind), so kind is always passed last.
     */
    public DialogChoiceListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((AppUpdateManager) target).downloadUpdate((UpdateInfo) payload);
                break;
            case 1: {
                    ChatArchivePanel panel1 = (ChatArchivePanel) target;
                    @SuppressWarnings("unchecked")
                    List<JSONObject> data1 = (List<JSONObject>) payload;
                    // which indexes the list the dialog showed, so the list order must match the
                    // item order; item 0 gets the all-sessions label and any other item the
                    // selected one.
                    panel1.conversationId = data1.get(which).optString("id");
                    panel1.allSessionsLabel.setText(which == 0 ? "全部会话 ⌄" : "已选会话 ⌄");
                    // Reloads with the newly chosen conversationId already set.
                    panel1.loadPage(false);
                }
                break;
            case 2: {
                    BlockListPage page2 = (BlockListPage) target;
                    @SuppressWarnings("unchecked")
                    List<JSONObject> data2 = (List<JSONObject>) payload;
                    // The chosen record is passed to confirmToggle with true.
                    page2.confirmToggle(data2.get(which), true);
                }
                break;
            case 3: {
                    DeviceListPanel panel3 = (DeviceListPanel) target;
                    JSONObject session3 = (JSONObject) payload;
                    if (panel3.canShow() && !panel3.busy) {
                        // A null session means revoking every other session, so no token is read.
                        String token = session3 == null ? "" : ApiClient.optStringOrEmpty("token", session3);
                        // Since && binds tighter than ||, a null session always proceeds. A
                        // specific session proceeds only when its id differs from currentFilter
                        // and it has a non-empty token; a session whose id equals currentFilter
                        // gets the message instead.
                        if (session3 == null || !session3.optString("id").equals(panel3.currentFilter)
                                && !token.isEmpty()) {
                            // busy is set before posting, so a repeated tap fails the guard
                            // above and sends nothing.
                            panel3.busy = true;
                            // The endpoint and body follow the same null test: the bulk revoke
                            // sends an empty JSON body, and the single revoke sends only the
                            // token.
                            panel3.api.post("POST", session3 == null
                                            ? "/auth/revoke-other-sessions"
                                            : "/auth/revoke-session",
                                    session3 == null ? ApiClient.jsonOf() : ApiClient.jsonOf("token", token),
                                    new ResponseHandler(6, panel3));
                        } else {
                            panel3.showMessage("无法安全识别该会话，请刷新后重试。");
                        }
                    }
                }
                break;
            case 4: {
                    FileDownloadDialog dialog4 = (FileDownloadDialog) target;
                    ChatPayloadTask action4 = (ChatPayloadTask) payload;
                    // The action runs only if the dialog can still show, but close is called in
                    // both cases.
                    if (dialog4.canShow()) {
                        action4.run();
                    }
                    dialog4.close();
                }
                break;
            case 5: {
                    GroupAnnouncementPanel panel5 = (GroupAnnouncementPanel) target;
                    @SuppressWarnings("unchecked")
                    List<JSONObject> data5 = (List<JSONObject>) payload;
                    if (panel5.isAvailable()) {
                        // The chosen record is passed on only while the panel is available.
                        panel5.groupCache.accept(data5.get(which));
                    }
                }
                break;
            case 6: {
                    GroupInfoPage page6 = (GroupInfoPage) target;
                    Runnable action6 = (Runnable) payload;
                    // The action is skipped while the page is busy or gone.
                    if (page6.isAlive() && !page6.busy) {
                        action6.run();
                    }
                }
                break;
            case 7: {
                    MainActivity activity = (MainActivity) target;
                    String phone = (String) payload;
                    // The auth page switches to register by phone first, then the payload number
                    // fills phoneInput.
                    activity.setAuthPage("register", "phone");
                    activity.phoneInput.setText(phone);
                }
                break;
            case 8: {
                    MarketPanel panel8 = (MarketPanel) target;
                    EditText search = (EditText) payload;
                    // The search text is trimmed before it becomes the query, so surrounding
                    // spaces never reach the list filter.
                    panel8.query = search.getText().toString().trim();
                    panel8.showList();
                }
                break;
            case 9: {
                    MomentsView view9 = (MomentsView) target;
                    EditText title9 = (EditText) payload;
                    // The trimmed title is copied; when the result is empty, emptyText shows a
                    // fixed placeholder instead.
                    view9.titleInput.setText(title9.getText().toString().trim());
                    view9.emptyText.setText(view9.titleInput.length() == 0 ? "不显示" : view9.titleInput.getText());
                }
                break;
            case 10: {
                    ProfileView profile10 = (ProfileView) target;
                    String copy10 = (String) payload;
                    // Copies the payload string to the clipboard under a fixed label, then
                    // confirms with a short toast.
                    Activity activity10 = profile10.activity;
                    ((ClipboardManager) activity10.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("期聊号", copy10));
                    Toast.makeText(activity10, "已复制", Toast.LENGTH_SHORT).show();
                }
                break;
            case 11: {
                    NativeChatActivity activity11 = (NativeChatActivity) target;
                    final JSONObject selectedMessage = (JSONObject) payload;
                    // The selected message is posted into whatever conversation is current when
                    // the item is tapped.
                    String targetConversationId = activity11.currentConversationId();
                    activity11.postMessage(targetConversationId, selectedMessage);
                }
                break;
            case 12: {
                    EconomicCalendarView calendar12 = (EconomicCalendarView) target;
                    String[] calendarEvent12 = (String[]) payload;
                    // Nothing is saved when fetcher is null. Otherwise the key is built from the
                    // event id in payload[0] and stores the inverse of its visibility, so an id in
                    // visibleIds writes false.
                    if (calendar12.fetcher != null) {
                        calendar12.fetcher.updateValue("calendar.saved." + calendarEvent12[0],
                                !calendar12.visibleIds.contains(calendarEvent12[0]));
                    }
                }
                break;
            case 13: {
                    EconomicCalendarView calendar13 = (EconomicCalendarView) target;
                    String source13 = (String) payload;
                    Activity activity13 = calendar13.activity;
                    try {
                        Uri uri13 = Uri.parse(source13);
                        String host13 = uri13.getHost();
                        // Only https links to one of three fixed hosts are opened. Any other
                        // scheme, a missing host or a failure to start the activity ends in the
                        // catch, which shows one toast.
                        if (!"https".equals(uri13.getScheme())
                                || !"rili.jin10.com".equals(host13)
                                && !"www.bea.gov".equals(host13)
                                && !"www.federalreserve.gov".equals(host13)) {
                            throw new IllegalArgumentException("Invalid source");
                        }
                        Intent browser13 = new Intent(Intent.ACTION_VIEW, uri13);
                        activity13.startActivity(browser13);
                    } catch (Exception ignored) {
                        ChatUtils.showToast(activity13, "无法打开来源页面");
                    }
                }
                break;
            case 14: {
                    FriendRequestsPanel panel14 = (FriendRequestsPanel) target;
                    @SuppressWarnings("unchecked")
                    List<JSONObject> data14 = (List<JSONObject>) payload;
                    // The profile opens by the id of the chosen list entry.
                    panel14.openProfile(data14.get(which).optString("id"));
                }
                break;
            case 15: {
                    FriendRequestsPanel panel15 = (FriendRequestsPanel) target;
                    final JSONObject request15 = (JSONObject) payload;
                    // The payload request is sent with the reject action.
                    panel15.respondToRequest("reject", request15);
                }
                break;
            case 16: {
                    SettingsPage page = (SettingsPage) target;
                    IndexConsumer callback16 = (IndexConsumer) payload;
                    // Passes the tapped index to the callback only while the page can show.
                    if (page.canShow()) {
                        callback16.accept(which);
                    }
                }
                break;
            case 17: {
                    SettingsPage page17 = (SettingsPage) target;
                    Runnable action17 = (Runnable) payload;
                    if (page17.canShow()) {
                        action17.run();
                    }
                }
                break;
            case 18: {
                    ContactLabelsPage page18 = (ContactLabelsPage) target;
                    @SuppressWarnings("unchecked")
                    final List<JSONObject> data = (List<JSONObject>) payload;
                    if (page18.isActive()) {
                        // The chosen record goes to the listener only while the page is active.
                        page18.listener.accept(data.get(which));
                    }
                }
                break;
            case 19: {
                    GameRecordsView view = (GameRecordsView) target;
                    TradeSettings order = (TradeSettings) payload;
                    // Only the order's symbol is passed on.
                    view.listener.accept(order.symbol);
                }
                break;
            case 20: {
                    TradePanel panel20 = (TradePanel) target;
                    @SuppressWarnings("unchecked")
                    List<MarketSnapshot> snapshots = (List<MarketSnapshot>) payload;
                    // batchRunning stops a second batch close from a repeated tap.
                    if (!panel20.batchRunning) {
                        panel20.batchRunning = true;
                        // The batch starts at indices 0, 0 with true; batchRunning stays set here
                        // and is cleared elsewhere, if at all.
                        panel20.cancelOrClosePositions(snapshots, 0, 0, true);
                    }
                }
                break;
            case 21: {
                    TradePanel panel21 = (TradePanel) target;
                    JSONObject selectedOrder21 = (JSONObject) payload;
                    // The one order is wrapped in a one-element immutable list and passed with
                    // false.
                    panel21.confirmClosePositions(List.of(selectedOrder21), false);
                }
                break;
            default: {
                    ContactProfileView view22 = (ContactProfileView) target;
                    String action = (String) payload;
                    // Setting busy before the post makes a second tap fail this guard.
                    if (view22.isActive() && !view22.busy) {
                        view22.busy = true;
                        // The contact id is URL-encoded into the path, and the payload string
                        // becomes the action field of the body.
                        view22.api.post("POST",
                                "/chat/relationships/" + Uri.encode(view22.contact.optString("id")),
                                ApiClient.jsonOf("action", action),
                                new DialogCallback(view22, 1));
                    }
                }
                break;
        }
    }
}

/*
 * Sends the outcome of an asynchronous JSON request back to the screen, dialog or helper that
 * issued it, picking a private handler by an integer code fixed at construction. A typical handler
 * casts the shared target to one concrete type and checks a liveness method on it before touching
 * views. It then clears that object's busy or loading flag and either renders the response or
 * passes the error on. Fields are read with opt accessors, so missing keys yield empty strings,
 * zero or null instead of exceptions. The code and the target's runtime class must agree, or the
 * cast in the chosen handler throws ClassCastException when the callback fires.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.QingScanActivity;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes a JSON API response to the handler selected by {@code type}; {@code target} is the object that made the request.
 */
public final class ResponseHandler implements JsonCallback {
    /**
     * Selects the branch in onResult: codes 0 to 17 each map to a fixed handler, and any other
     * value falls to the generic consumer branch.
     */
    public final int type;
    /**
     * The request owner given to the handler; its runtime class must match what that handler casts
     * to, for example ProfilePage for code 0 and CallTicker for code 3.
     */
    public final Object target;

    /**
     * Nothing is checked here, so a mismatched type and target only fails once the response
     * arrives.
     */
    public ResponseHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Each callback goes through exactly one branch, and response and error are passed on
     * unchanged, so every handler decides for itself how to treat a null response.
     */
    @Override
    public void onResult(JSONObject response, Exception error) {
        switch (type) {
            case 0:
                onProfileImageSaved(response, error);
                break;
            case 1:
                onMyChatIdLoaded(response, error);
                break;
            case 2:
                onCallUserLoaded(response, error);
                break;
            case 3:
                onCallTickerResult(response, error);
                break;
            case 4:
                onComposingStatus(response, error);
                break;
            case 5:
                onContactsLoaded(response, error);
                break;
            case 6:
                onDeviceRevoked(response, error);
                break;
            case 7:
                onFriendsForGroupLoaded(response, error);
                break;
            case 8:
                onQuotesLoaded(response, error);
                break;
            case 9:
                onProfileLoaded(response, error);
                break;
            case 10:
                onFriendRequestsLoaded(response, error);
                break;
            case 11:
                onBonusDetailLoaded(response, error);
                break;
            case 12:
                onCheckinClaimed(response, error);
                break;
            // Code 13 forwards both values, errors included, to a target that is itself a
            // JsonCallback.
            case 13:
                ((JsonCallback) target).onResult(response, error);
                break;
            case 14:
                onMyQrProfileLoaded(response, error);
                break;
            case 15:
                onLabelsChanged(response, error);
                break;
            case 16:
                onWithdrawSubmitted(response, error);
                break;
            case 17:
                onOrderVerified(response, error);
                break;
            // The fallback delivers only successful, non-null responses; errors and null responses
            // are dropped without reaching the consumer.
            default:
                ActionConsumer2 consumer = (ActionConsumer2) target;
                if (error == null && response != null) {
                    consumer.accept(response);
                }
                break;
        }
    }

    /**
     * Code 0. The saving flag is cleared only while the page is active; on failure the page
     * re-renders and then shows the error, and on success the server's "image" value is saved
     * under the "image" field.
     */
    private void onProfileImageSaved(JSONObject response, Exception error) {
        ProfilePage profilePage = (ProfilePage) target;
        if (profilePage.isActive()) {
            profilePage.saving = false;
            if (error != null) {
                profilePage.render();
                profilePage.showError(error);
            } else {
                profilePage.saveField(null, "image", response.optString("image"));
            }
        }
    }

    /**
     * Code 1. On error the text becomes a tap-to-retry message and myChatId keeps its old value;
     * on success myChatId becomes the user's handle, or the empty string when "user" is absent,
     * and that empty string selects the not-yet-set message.
     */
    private void onMyChatIdLoaded(JSONObject response, Exception error) {
        FriendAddView friendAddView = (FriendAddView) target;
        TextView textView = friendAddView.myIdText;
        if (friendAddView.canSearch()) {
            if (error != null) {
                textView.setText("期聊号加载失败，点击重试");
                return;
            }
            JSONObject user = response.optJSONObject("user");
            friendAddView.myChatId = user == null ? "" : ApiClient.optStringOrEmpty("handle", user);
            textView.setText(friendAddView.myChatId.isEmpty() ? "尚未设置期聊号" : "我的期聊号：" + friendAddView.myChatId);
        }
    }

    /**
     * Code 2. Confirms that the signed-in user still owns the call, then starts the incoming or
     * outgoing call path.
     */
    private void onCallUserLoaded(JSONObject response, Exception error) {
        JSONObject user;
        CallActivity callActivity = (CallActivity) target;
        Handler handler = callActivity.mainHandler;
        if (callActivity.isActive()) {
            if (response != null) {
                user = response.optJSONObject("user");
            } else {
                user = null;
            }
            // Ends the call when the request failed, no user came back, or an owner was already
            // recorded and differs from the returned id. Example: owner "a" with id "b" ends the
            // call, while an empty owner accepts any id.
            if (error != null || user == null || (!callActivity.owner.isEmpty() && !callActivity.owner.equals(user.optString("id")))) {
                callActivity.finishCall("登录状态已变化，请重新进入通话");
                return;
            }
            callActivity.owner = user.optString("id");
            // Incoming calls load the call list. Outgoing calls need a conversation, query the
            // relationship, and answer at once only when resumed; otherwise pendingAnswer is left
            // set.
            if (callActivity.incoming) {
                callActivity.loadCalls();
            } else if (callActivity.conversation.isEmpty()) {
                callActivity.finishCall("没有正在进行的通话");
                return;
            } else {
                callActivity.queryRelationship(callActivity.peerAvatarUrl);
                if (callActivity.resumed) {
                    callActivity.acceptCall();
                } else {
                    callActivity.pendingAnswer = true;
                }
            }
            // The event stream and the three tickers start on both the incoming and outgoing
            // paths. The early returns above skip them entirely.
            callActivity.rtcClient = new EventStreamClient("/api/chat/calls/events", new CallSessionListener(callActivity));
            handler.post(callActivity.durationTicker);
            handler.post(callActivity.pollTicker);
            handler.post(callActivity.timeoutTicker);
        }
    }

    /**
     * Code 3. The target is a CallTicker and only its call's activity is touched. Only HTTP 401
     * and 403 end the call; other errors and every success are ignored here.
     */
    private void onCallTickerResult(JSONObject response, Exception error) {
        CallActivity callActivity = ((CallTicker) target).call;
        if (callActivity.isActive()) {
            if ((error instanceof HttpStatusException) && (((HttpStatusException) error).statusCode == 401 || ((HttpStatusException) error).statusCode == 403)) {
                callActivity.endWithReason("failed", "登录或通话权限已变更");
            }
        }
    }

    /**
     * Code 4. subscribed is cleared on every result, even when the indicator is stopped or
     * disabled. The sink gets the response's "kind", defaulting to "idle", and any error also maps
     * to "idle".
     */
    private void onComposingStatus(JSONObject response, Exception error) {
        ComposingIndicator composingIndicator = (ComposingIndicator) target;
        composingIndicator.subscribed = false;
        if (!composingIndicator.stopped && composingIndicator.enabledSupplier.getAsBoolean()) {
            composingIndicator.sink.accept(error == null && response != null ? response.optString("kind", "idle") : "idle");
        }
    }

    /**
     * Code 5. On error the empty view shows a retry prompt and the error goes to
     * onCreatedListener; otherwise the contact list is rebuilt from "users".
     */
    private void onContactsLoaded(JSONObject response, Exception error) {
        GroupCreateDialog groupCreateDialog = (GroupCreateDialog) target;
        if (groupCreateDialog.isAvailable()) {
            if (error != null) {
                groupCreateDialog.emptyView.setText("加载失败，点击重试");
                groupCreateDialog.onCreatedListener.accept(error);
                return;
            }
            JSONArray users = response.optJSONArray("users");
            ArrayList<JSONObject> contacts = groupCreateDialog.allContacts;
            if (!groupCreateDialog.isAvailable()) {
                return;
            }
            contacts.clear();
            // Collects the ids already taken. add returns false for a repeat, so each id is kept
            // once and entries with an empty id never. Example: users [A, A, B, {id:""}] leave
            // contacts [A, B].
            HashSet ids = new HashSet();
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null && !user.optString("id").isEmpty() && ids.add(user.optString("id"))) {
                        contacts.add(user);
                    }
                }
            }
            // Drops selections whose id is no longer among the loaded contacts before the list is
            // filtered and the selection redrawn.
            groupCreateDialog.selected.keySet().retainAll(ids);
            groupCreateDialog.filterContacts();
            groupCreateDialog.refreshSelection();
        }
    }

    /**
     * Code 6. busy is cleared only when the panel can show; an error goes to onError, and a
     * success reloads the session list.
     */
    private void onDeviceRevoked(JSONObject response, Exception error) {
        DeviceListPanel deviceListPanel = (DeviceListPanel) target;
        if (deviceListPanel.canShow()) {
            deviceListPanel.busy = false;
            if (error != null) {
                deviceListPanel.onError.accept(error);
            } else {
                deviceListPanel.refreshSessions();
            }
        }
    }

    /**
     * Code 7. Offers only friends not yet in the group, in a multi-choice dialog.
     */
    private void onFriendsForGroupLoaded(JSONObject response, Exception error) {
        GroupInfoPage groupInfoPage = (GroupInfoPage) target;
        if (groupInfoPage.isAlive()) {
            if (error != null) {
                groupInfoPage.onReport.accept(error);
                return;
            }
            // Member ids come from the group's "members" array; friends whose id is in this set
            // are left out below.
            HashSet memberIds = new HashSet();
            Iterator<JSONObject> memberIterator = GroupInfoPage.toObjectList(groupInfoPage.group.optJSONArray("members")).iterator();
            while (memberIterator.hasNext()) {
                memberIds.add(memberIterator.next().optString("id"));
            }
            ArrayList candidates = new ArrayList();
            Iterator<JSONObject> friendIterator = GroupInfoPage.toObjectList(response.optJSONArray("users")).iterator();
            while (friendIterator.hasNext()) {
                JSONObject friend = friendIterator.next();
                if (!memberIds.contains(friend.optString("id"))) {
                    candidates.add(friend);
                }
            }
            // When every friend is already a member, an info message is shown and no dialog is
            // built.
            if (candidates.isEmpty()) {
                groupInfoPage.showInfo("添加成员", "所有好友都已在群中。");
                return;
            }
            // The same checked array is written by the multi-choice listener and read by the
            // add-button listener, and its indices line up with candidates and names.
            boolean[] checked = new boolean[candidates.size()];
            int size = candidates.size();
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = ChatUtils.getDisplayName((JSONObject) candidates.get(i));
            }
            // Both buttons are created with a null listener; the positive button's behaviour is
            // set after the dialog is shown.
            AlertDialog dialog = new AlertDialog.Builder(groupInfoPage.activity).setTitle("添加成员 · 最多50人").setMultiChoiceItems(names, checked,
                new MultiChoiceCheckListener(checked, 0)).setNegativeButton("取消", null).setPositiveButton("添加", null).create();
            groupInfoPage.showDialog(dialog);
            // AlertDialog creates its buttons only when shown, so getButton(-1), the positive
            // button, is looked up after showDialog. Replacing the button's click listener skips
            // the automatic dismiss a dialog button normally performs.
            dialog.getButton(-1).setOnClickListener(new DialogClickListener2(groupInfoPage, checked, candidates, dialog, 4));
        }
    }

    /**
     * Code 8. loading is cleared on every result; a failed refresh leaves the previous lastQuotes
     * in place.
     */
    private void onQuotesLoaded(JSONObject response, Exception error) {
        TickerRefresher tickerRefresher = (TickerRefresher) target;
        tickerRefresher.loading = false;
        if (error == null && response != null) {
            tickerRefresher.lastQuotes = response;
        }
    }

    /**
     * Code 9. If "user" is missing nothing changes; otherwise the user object is stored, handed to
     * onDeviceClick and the content rebuilt.
     */
    private void onProfileLoaded(JSONObject response, Exception error) {
        ProfileView profileView = (ProfileView) target;
        if (profileView.canShow()) {
            if (error != null) {
                profileView.onError.accept(error);
                return;
            }
            JSONObject user = response.optJSONObject("user");
            if (user != null) {
                profileView.profileData = user;
                ApiClient.optStringOrEmpty("bio", response);
                profileView.onDeviceClick.accept(profileView.profileData);
                profileView.buildContent();
            }
        }
    }

    /**
     * Code 10. An error goes to resultConsumer, and a success passes the whole response to
     * callbacks.
     */
    private void onFriendRequestsLoaded(JSONObject response, Exception error) {
        FriendRequestsPanel friendRequestsPanel = (FriendRequestsPanel) target;
        if (friendRequestsPanel.isActive()) {
            if (error != null) {
                friendRequestsPanel.resultConsumer.accept(error);
            } else {
                friendRequestsPanel.callbacks.accept(response);
            }
        }
    }

    /**
     * Code 11. Rebuilds the dialog content from scratch on each result, but only while loginCheck
     * returns true and the dialog is showing.
     */
    private void onBonusDetailLoaded(JSONObject response, Exception error) {
        String statusText;
        int isHistoric;
        int isMigrated;
        BonusDetailDialog bonusDetailDialog = (BonusDetailDialog) target;
        if (bonusDetailDialog.loginCheck.getAsBoolean() && bonusDetailDialog.dialog.isShowing()) {
            bonusDetailDialog.contentLayout.removeAllViews();
            // A response without "lots" counts as failure even when no error was given. It gets a
            // summary item built from null and a retry button whose text carries the localized
            // error.
            if (error != null || response == null || !response.has("lots")) {
                bonusDetailDialog.contentLayout.addView(bonusDetailDialog.createBonusItem(null));
                TextView retryButton = bonusDetailDialog.createActionButton(TradePanel.localizeError("体验金明细暂不可用", error) + " · 重试", new DismissTask(bonusDetailDialog, 1));
                bonusDetailDialog.contentLayout.addView(retryButton);
                return;
            }
            SavedAccountStore views = bonusDetailDialog.views;
            bonusDetailDialog.contentLayout.addView(bonusDetailDialog.createBonusItem(response));
            LinearLayout column = bonusDetailDialog.createColumn();
            views.setPaddingDp(column, 16, 0, 16, 15);
            bonusDetailDialog.contentLayout.addView(column);
            JSONObject totals = response.optJSONObject("totals");
            // When "totals" is absent, the withdrawable total shows as zero.
            long totalWithdrawable = totals == null ? 0L : totals.optLong("withdrawable");
            LinearLayout totalsRow = views.createRow();
            bonusDetailDialog.addDetailRow(totalsRow, "lock", "交易冻结", BonusDetailDialog.formatAmount(response.optLong("held")));
            views.addDivider(totalsRow, 23);
            bonusDetailDialog.addDetailRow(totalsRow, "gameRulesFee", "可申请提现", BonusDetailDialog.formatAmount(totalWithdrawable));
            column.addView(totalsRow);
            views.addSpacer(column, 9);
            LinearLayout rulesRow = views.createRow();
            // Gravity 48 is TOP, so the icon lines up with the first line of the wrapped rule
            // text.
            rulesRow.setGravity(48);
            rulesRow.setBackground(views.roundedBackground(-1444627, -985101, 10));
            views.setPaddingDp(rulesRow, 9, 8, 9, 8);
            views.addAvatar(rulesRow, "gameRulesInfo", -13007252, 17, 6);
            TextView rulesText = views.createTextView("每笔体验金单独计算。结算后达到本金的 3 倍，可申请提现净利润，累计最多提取本金的 2 倍。", 12, -13352131, false);
            rulesText.setLineSpacing(bonusDetailDialog.dp(3), 1.0f);
            ChatUtils.addWeighted(1.0f, 0, -2, rulesRow, rulesText);
            column.addView(rulesRow);
            views.addSpacer(column, 13);
            bonusDetailDialog.addSection(column, "file", "体验金记录");
            JSONArray lots = response.optJSONArray("lots");
            if (lots == null || lots.length() == 0) {
                column.addView(bonusDetailDialog.createText("暂无记录，完成每日签到可领取体验金。", 14, -10325398, false));
            } else {
                // Each non-null lot becomes one card, and null entries are skipped.
                for (int i = 0; i < lots.length(); i++) {
                    JSONObject lot = lots.optJSONObject(i);
                    if (lot != null) {
                        String lotId = lot.optString("id");
                        String lotLabel = BonusDetailDialog.typeLabel(lotId);
                        // Lots with id "legacy" or "migrated" count as historic and ids starting
                        // with "grant-" as grants. For icon and badge a grant wins over historic,
                        // and anything else gets the check-in style.
                        boolean isLegacy = "legacy".equals(lotId);
                        if ("migrated".equals(lotId)) {
                            isMigrated = 1;
                        } else {
                            isMigrated = 0;
                        }
                        if (isLegacy || isMigrated != 0) {
                            isHistoric = 1;
                        } else {
                            isHistoric = 0;
                        }
                        boolean isGrant = lotId.startsWith("grant-");
                        long principal = lot.optLong("principal");
                        long available = lot.optLong("available");
                        long held = lot.optLong("held");
                        long withdrawable = lot.optLong("withdrawable");
                        // isNull is true for both a missing key and JSON null, so a lot without
                        // "unlocked_at" is shown as locked.
                        boolean locked = lot.isNull("unlocked_at");
                        LinearLayout card = bonusDetailDialog.createCard();
                        LinearLayout headerRow = views.createRow();
                        views.addAvatar(headerRow, isGrant ? "pointsGift" : isHistoric != 0 ? "history" : "calendarCheck", -16034244, 20, 7);
                        ChatUtils.addWeighted(1.0f, 0, -2, headerRow, views.createTextView(lotLabel, 14, -15456989, true));
                        TextView badge = views.createTextView(isGrant ? "后台发放" : isHistoric != 0 ? "历史记录" : "签到奖励", 10, -16034244, true);
                        views.setPaddingDp(badge, 6, 3, 6, 3);
                        badge.setBackground(views.roundedBackground(-2297114, -3675944, 14));
                        headerRow.addView(badge);
                        card.addView(headerRow);
                        views.addSpacer(card, 8);
                        LinearLayout amountRow = views.createRow();
                        views.setPaddingDp(amountRow, 4, 0, 0, 0);
                        bonusDetailDialog.addAmountRow(amountRow, "本金", principal, -15456989);
                        bonusDetailDialog.addAmountRow(amountRow, "可用", available, -16034244);
                        views.addDivider(amountRow, 27);
                        // Until unlocked, the threshold shown is three times the principal.
                        bonusDetailDialog.addAmountRow(amountRow, locked ? "提现门槛" : "可申请提现", locked ? principal * 3 : withdrawable, locked ? -10325398 : -16034244);
                        card.addView(amountRow);
                        // Example: principal 500 while locked shows 1500 in the muted colour. The
                        // frozen amount line is added only when held is positive.
                        if (held > 0) {
                            String heldPrefix = "交易冻结 ";
                            View heldText = bonusDetailDialog.createText(heldPrefix + BonusDetailDialog.formatAmount(held), 12, -10325398, false);
                            card.addView(heldText);
                        }
                        // The withdraw button appears only for a positive withdrawable amount and
                        // carries the lot id, label and amount into WithdrawDialogTask.
                        if (withdrawable > 0) {
                            card.addView(bonusDetailDialog.createActionButton("申请提现", new WithdrawDialogTask(bonusDetailDialog, lotId, lotLabel, withdrawable)));
                        }
                        column.addView(card);
                    }
                }
            }
            // The withdrawal history section is added only when "requests" has at least one entry.
            JSONArray requests = response.optJSONArray("requests");
            if (requests != null && requests.length() > 0) {
                views.addSpacer(column, 7);
                bonusDetailDialog.addSection(column, "history", "利润提现记录");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.optJSONObject(i);
                    if (request != null) {
                        LinearLayout requestCard = bonusDetailDialog.createCard();
                        String status = request.optString("status");
                        // Any status other than paid, rejected or approved, including an empty
                        // one, shows the pending-review text.
                        switch (status) {
                            case "paid":
                                statusText = "已打款";
                                break;
                            case "rejected":
                                statusText = "已拒绝，利润已退回";
                                break;
                            case "approved":
                                statusText = "审核通过，待打款";
                                break;
                            default:
                                statusText = "待审核";
                                break;
                        }
                        String amountText = BonusDetailDialog.formatAmount(request.optLong("amount"));
                        String gap = "   ";
                        View summaryText = bonusDetailDialog.createText(amountText + gap + statusText, 15, -16034244, true);
                        requestCard.addView(summaryText);
                        // requested_at is read as epoch milliseconds for Date, and a missing value
                        // gives 0, which formats as the epoch.
                        String detail = BonusDetailDialog.typeLabel(request.optString("lot")) + " · " + bonusDetailDialog.dateFormat.format(new Date(request.optLong("requested_at")));
                        View detailText = bonusDetailDialog.createText(detail, 13, -10325398, false);
                        requestCard.addView(detailText);
                        // A reason is shown only when present, not JSON null, and containing at
                        // least one non-whitespace code point. The loop steps by code point, so a
                        // surrogate pair is tested once. Example: "  " is skipped and " ok" shown.
                        if (!request.isNull("reason")) {
                            String reason = request.optString("reason");
                            boolean hasText = false;
                            for (int offset = 0; offset < reason.length(); offset += Character.charCount(reason.codePointAt(offset))) {
                                if (!Character.isWhitespace(reason.codePointAt(offset))) {
                                    hasText = true;
                                }
                            }
                            if (hasText) {
                                View reasonText = bonusDetailDialog.createText(request.optString("reason"), 13, -10325398, false);
                                requestCard.addView(reasonText);
                            }
                        }
                        column.addView(requestCard);
                    }
                }
            }
            views.addSpacer(column, 11);
            TextView doneButton = bonusDetailDialog.createActionButton("知道了", new DismissTask(bonusDetailDialog, 0));
            views.applyCardBackground(doneButton, true);
            doneButton.setTextColor(-1);
            doneButton.setTextSize(17.0f);
            // Width -1 is MATCH_PARENT and the height is 47 dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, bonusDetailDialog.dp(47));
            column.addView(doneButton, layoutParams);
        }
    }

    /**
     * Code 12. claiming is cleared before the canRequest check, so it is reset even when nothing
     * is redrawn.
     */
    private void onCheckinClaimed(JSONObject response, Exception error) {
        CheckinView checkinView = (CheckinView) target;
        checkinView.claiming = false;
        if (checkinView.canRequest()) {
            if (error == null) {
                checkinView.updateStatus(response);
                // A positive "credited" gives a success message with the formatted amount; zero or
                // a missing key selects the already-claimed text.
                checkinView.announcement = response.optInt("credited") > 0 ? "签到成功，已到账 " + CheckinView.formatAmount(response.optInt("credited")) + " 体验金" : "今日体验金已领取";
            } else {
                // On error only retryHint changes, and the announcement keeps its previous value.
                checkinView.retryHint = error.getMessage();
            }
            // The entry is rebuilt on both paths, the full view re-renders only when its dialog is
            // open, and a refresh is scheduled either way.
            checkinView.buildEntry();
            Dialog dialog = checkinView.dialog;
            if (dialog != null && dialog.isShowing()) {
                checkinView.render();
            }
            checkinView.scheduleRefresh();
        }
    }

    /**
     * Code 14. busy is cleared before the finished and destroyed checks, so a late result on a
     * closed activity still resets it.
     */
    private void onMyQrProfileLoaded(JSONObject response, Exception error) {
        String handle;
        QingScanActivity qingScanActivity = (QingScanActivity) target;
        qingScanActivity.busy = false;
        if (qingScanActivity.finished || qingScanActivity.isDestroyed()) {
            return;
        }
        if (error != null) {
            qingScanActivity.hintView.setText("资料加载失败，请重试");
            return;
        }
        // A missing "user" and an empty handle both lead to the set-your-ID prompt, and no QR code
        // is made.
        if (response.optJSONObject("user") != null) {
            handle = ApiClient.optStringOrEmpty("handle", response.optJSONObject("user"));
        } else {
            handle = "";
        }
        if (handle.isEmpty()) {
            qingScanActivity.hintView.setText("请先设置期聊号");
            return;
        }
        try {
            // Encodes the handle as a 320 by 320 QR matrix and copies it pixel by pixel into a
            // bitmap, dark for set modules and -1, opaque white, otherwise. Failures while
            // encoding or drawing are caught below.
            BitMatrix matrix = new QRCodeWriter().encode(handle, BarcodeFormat.QR_CODE, 320, 320);
            Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 320; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? -16220563 : -1);
                }
            }
            LinearLayout linearLayout = new LinearLayout(qingScanActivity);
            linearLayout.setOrientation(1);
            linearLayout.setPadding(qingScanActivity.dpToPx(20), qingScanActivity.dpToPx(12), qingScanActivity.dpToPx(20), qingScanActivity.dpToPx(12));
            ImageView imageView = new ImageView(qingScanActivity);
            imageView.setImageBitmap(bitmap);
            // The image spans the full width (-1) at 240 dp height, so the 320-pixel bitmap is
            // scaled by the ImageView.
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(-1, qingScanActivity.dpToPx(240)));
            TextView textView = new TextView(qingScanActivity);
            textView.setText(handle);
            // A long press on the handle text copies the handle.
            ChatUtils.setLongClickCopy(textView, new ValueSupplier(handle, 0));
            textView.setGravity(17);
            linearLayout.addView(textView);
            Dialog dialog = new AlertDialog.Builder(qingScanActivity).setTitle("我的二维码").setView(linearLayout).setPositiveButton("关闭", null).create();
            // The dialog is kept on the activity, and its dismiss listener is created with code 18
            // and the activity.
            qingScanActivity.dialog = dialog;
            dialog.setOnDismissListener(new DismissListener(18, qingScanActivity));
            dialog.show();
        } catch (Exception e) {
            qingScanActivity.hintView.setText("二维码生成失败，请重试");
        }
    }

    /**
     * Code 15. busy is cleared only while the page is active; an error goes to errorHandler and
     * leaves any open dialogs alone.
     */
    private void onLabelsChanged(JSONObject response, Exception error) {
        ContactLabelsPage contactLabelsPage = (ContactLabelsPage) target;
        if (contactLabelsPage.isActive()) {
            contactLabelsPage.busy = false;
            if (error != null) {
                contactLabelsPage.errorHandler.accept(error);
                return;
            }
            // Iterate over a copy, since dismissing a dialog may remove it from the list.
            Iterator it = new ArrayList<>(contactLabelsPage.dialogs).iterator();
            while (it.hasNext()) {
                ((Dialog) it.next()).dismiss();
            }
            // onChanged runs and the labels reload only after every open dialog has been
            // dismissed.
            contactLabelsPage.onChanged.run();
            contactLabelsPage.reload();
        }
    }

    /**
     * Code 16. withdrawPending is cleared whether or not the panel is visible.
     */
    private void onWithdrawSubmitted(JSONObject response, Exception error) {
        ChatActionRunnable3 fundStore = ((FundPanel) target).fundStore;
        ((FundPanel) target).withdrawPending = false;
        // visible holds only in view mode 2 with the container attached; otherwise the result is
        // applied without a refresh or alert.
        boolean visible = ((FundPanel) target).viewMode == 2 && ((FundPanel) target).container.isAttachedToWindow();
        // On error the withdrawal form fields keep their values.
        if (error != null) {
            if (visible) {
                fundStore.run();
                ((FundPanel) target).showAlert(TradePanel.localizeError("提现申请提交失败", error));
                return;
            }
            return;
        }
        ((FundPanel) target).qrBitmap = null;
        ((FundPanel) target).label = null;
        ((FundPanel) target).hint = null;
        ((FundPanel) target).note = null;
        ((FundPanel) target).withdrawInput = "";
        ((FundPanel) target).noopAction.run();
        // The form state above is reset even when the panel is hidden; only the store refresh and
        // the alert depend on visibility.
        if (visible) {
            fundStore.run();
            ((FundPanel) target).showAlert("提现申请已提交，等待审核。");
        }
    }

    /**
     * Code 17. Turns the order check into a status dialog and decides whether fundSourceConfig is
     * cleared.
     */
    private void onOrderVerified(JSONObject response, Exception error) {
        boolean confirmed;
        TradeGameView tradeGameView = (TradeGameView) target;
        tradeGameView.isLoading = false;
        String status = "";
        if (error == null && response != null) {
            status = response.optString("status");
        }
        // Only "open", "settled" and "waiting" count as confirmed, and any error leaves status
        // empty.
        if (!"open".equals(status) && !"settled".equals(status) && !"waiting".equals(status)) {
            confirmed = false;
        } else {
            confirmed = true;
        }
        // fundSourceConfig is cleared for a confirmed or canceled order, or for any 4xx error. It
        // is kept for 5xx codes, other exceptions and unknown statuses; for example a 503 keeps
        // it.
        if (confirmed || "canceled".equals(status)) {
            tradeGameView.fundSourceConfig = null;
        } else if ((error instanceof HttpStatusException) && ((HttpStatusException) error).statusCode >= 400 && ((HttpStatusException) error).statusCode < 500) {
            tradeGameView.fundSourceConfig = null;
        }
        // gameStore runs before the attachment check, so state updates even when no dialog can be
        // shown.
        tradeGameView.gameStore.run();
        if (!tradeGameView.isAttachedToWindow()) {
            return;
        }
        String message = TradePanel.localizeError("暂时无法确认下单结果，请检查记录后重试", error);
        if (confirmed) {
            boolean waiting = "waiting".equals(status);
            tradeGameView.showResultDialog(waiting ? "委托已提交" : "下单成功", waiting ? "可在委托页查看。" : "可在持仓或历史查看。", true);
        } else if ((error instanceof HttpStatusException) && ((HttpStatusException) error).statusCode == 409 && message.startsWith("可用交易余额不足")) {
            tradeGameView.showResultDialog("可用交易余额不足", "投入和手续费需一并冻结。", false);
        } else {
            // A canceled order replaces the error text with a pointer to the orders page.
            if ("canceled".equals(status)) {
                message = "委托已取消，请在委托页查看。";
            }
            new AlertDialog.Builder(tradeGameView.activity).setMessage(message).setPositiveButton("关闭", null).show();
        }
    }
}

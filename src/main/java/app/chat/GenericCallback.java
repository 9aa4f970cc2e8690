/*
 * Routes one JSON response to one of ten handlers chosen by mode. The handler reads three untyped
 * slots, host, tag and payload, whose types depend on the mode. The handlers cover finishing
 * account migration, forwarding a response only under the same cookie, group info actions with
 * invite QR codes, loading a share recipient, moment likes and edits, and listing other accounts
 * in the switch dialog. The rest cover confirming a computer login, binding a live room card, and
 * counting down a batch of trade requests. Most handlers first check that the screen, account or
 * content they were made for is still current, and drop the response if not. The two constructors
 * put their second and third arguments into opposite slots, so callers must pick the one that
 * matches the mode.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import app.media.TaskRunnable;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GenericCallback implements JsonCallback {
    /**
     * Values 0 to 8 pick a specific handler, and any other value runs the trade-panel batch
     * handler.
     */
    public final int mode;

    public final Object host;

    public final Object payload;

    public final Object tag;

    /**
     * Stores obj as payload and str as tag.
     */
    public GenericCallback(Activity activity, Object obj, String str, int i) {
        this.mode = i;
        this.host = activity;
        this.payload = obj;
        this.tag = str;
    }

    /**
     * Stores obj2 as tag and obj3 as payload, which is the reverse of the other constructor.
     */
    public GenericCallback(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.host = obj;
        this.tag = obj2;
        this.payload = obj3;
    }

    @Override
    public final void onResult(JSONObject jSONObject, Exception exc) {
        Object payload = this.payload;
        Object tag = this.tag;
        Object host = this.host;
        switch (this.mode) {
            case 0: {
                AccountSyncState migration = (AccountSyncState) host;
                String accountId = (String) tag;
                String cookie = (String) payload;
                // Cleared before the checks, so a new fetch may start whether or not this response
                // counts.
                migration.fetching = false;
                // Marks the migration done only if the account and the site cookie are unchanged since the request
                if (!migration.closed && accountId.equals(migration.accountId)
                        && Objects.equals(cookie, CookieManager.getInstance().getCookie(ApiClient.origin()))
                        && exc == null) {
                    // The flag is persisted before refreshAccountState, so the refresh already
                    // sees the migration as done.
                    migration.prefs.edit().putBoolean("migrated", true).apply();
                    migration.refreshAccountState();
                }
                return;
            }
            case 1: {
                String str2 = (String) tag;
                MultiCallback multiCallback = (MultiCallback) payload;
                // Forwards the response only when the cookie captured at request time still equals
                // the current one, so a response for an earlier login never reaches the wrapped
                // callback.
                if (Objects.equals(str2, ApiClient.currentCookie())) {
                    multiCallback.onResult(jSONObject, exc);
                }
                return;
            }
            case 2: {
                GroupInfoPage groupInfoPage = (GroupInfoPage) host;
                String str3 = (String) tag;
                Runnable runnable = (Runnable) payload;
                ArrayList dialogs = groupInfoPage.dialogs;
                NativeChatConsumer onReport = groupInfoPage.onReport;
                // Nothing is changed once the page is gone, and busy is reset only for a live
                // page.
                if (groupInfoPage.isAlive()) {
                    groupInfoPage.busy = false;
                    if (exc != null) {
                        // On failure the page is redrawn, the error is reported, and then the
                        // group is reloaded so the view follows the server state.
                        groupInfoPage.render();
                        onReport.accept(exc);
                        groupInfoPage.refreshGroup();
                    } else {
                        // Loops over a copy so dismissing dialogs cannot disturb the iteration,
                        // then empties the list.
                        for (Object dialog : new ArrayList<>(dialogs)) {
                            ((Dialog) dialog).dismiss();
                        }
                        dialogs.clear();
                        // Paths ending in "/invite" produce a QR code, and any other action runs
                        // the supplied runnable instead.
                        if (str3.endsWith("/invite")) {
                            groupInfoPage.render();
                            NativeChatActivity activity = groupInfoPage.activity;
                            String token = ApiClient.optStringOrEmpty("token", jSONObject);
                            // Accepts only a token of exactly 64 lowercase hex characters;
                            // anything else, including an empty string, shows an error message
                            // instead of a code.
                            if (!token.matches("[a-f0-9]{64}")) {
                                groupInfoPage.showInfo("群二维码", "邀请信息无效，请重试。");
                            } else {
                                try {
                                    String inviteUrl = (ApiClient.origin() + "/#groupInvite=").concat(token);
                                    // Encodes the invite link into a 320 by 320 matrix, and the
                                    // loops copy it pixel by pixel into a bitmap of the same size.
                                    // Set modules get one colour and clear ones get -1, which is
                                    // opaque white in ARGB.
                                    BitMatrix encode = new QRCodeWriter().encode(inviteUrl, BarcodeFormat.QR_CODE, 320, 320);
                                    Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
                                    for (int y = 0; y < 320; y++) {
                                        for (int x = 0; x < 320; x++) {
                                            bitmap.setPixel(x, y, encode.get(x, y) ? -16294836 : -1);
                                        }
                                    }
                                    ImageView imageView = new ImageView(activity);
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setAdjustViewBounds(true);
                                    groupInfoPage.showDialog(new AlertDialog.Builder(activity).setTitle("群二维码 · 7天有效").setView(imageView).setPositiveButton("关闭", null).create());
                                } catch (Exception e) {
                                    onReport.accept(e);
                                }
                            }
                        } else {
                            runnable.run();
                        }
                    }
                }
                return;
            }
            case 3: {
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) host;
                ForwardDialog forwardDialog = (ForwardDialog) payload;
                String str5 = (String) tag;
                // Responses that belong to a share session that is no longer current are ignored.
                if (liveDemoActivity.isShareSessionCurrent(forwardDialog, str5)) {
                    JSONObject user = null;
                    if (jSONObject != null) {
                        user = jSONObject.optJSONObject("user");
                    }
                    // A missing body, an error or a user without an id all go to the retry branch.
                    if (exc == null && user != null && !user.optString("id").isEmpty()) {
                        String userId = user.optString("id");
                        liveDemoActivity.conversationCursor = userId;
                        // The dialog's recipient account is fixed once it is set. An empty
                        // prefsKey is filled with the id and recent chats are loaded for it, while
                        // a different non-empty prefsKey throws.
                        if (!forwardDialog.prefsKey.equals(userId)) {
                            if (!forwardDialog.prefsKey.isEmpty()) {
                                throw new IllegalStateException("Recipient account cannot change");
                            }
                            forwardDialog.prefsKey = userId;
                            forwardDialog.loadRecentChats();
                        }
                        String prefsKey = forwardDialog.prefsKey;
                        // Shared between the cache loader and the network response
                        boolean[] flag = {false};
                        // Starts the cache load on the executor, shows the loading state, and then
                        // sends the network request, so both run at the same time.
                        liveDemoActivity.executor.execute(new ConversationLoader(liveDemoActivity, prefsKey, forwardDialog, str5, flag));
                        forwardDialog.showLoading();
                        liveDemoActivity.api.get("/chat/conversations", new JsonResponseHandler(liveDemoActivity, forwardDialog, str5, flag));
                    } else {
                        // Stores a retry task in pendingLoad and shows the empty hint with a
                        // failure text that invites a tap to retry.
                        forwardDialog.pendingLoad = new TaskRunnable(liveDemoActivity, forwardDialog, str5, 8);
                        TextView emptyHint = forwardDialog.emptyHint;
                        emptyHint.setText("加载失败，点击重试");
                        emptyHint.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            case 4: {
                MomentsView momentsView = (MomentsView) host;
                String str6 = (String) tag;
                JSONObject moment = (JSONObject) payload;
                // The id is removed from likingIds before the alive check, so the like can be sent
                // again even if the view has gone.
                momentsView.likingIds.remove(str6);
                if (momentsView.isAlive()) {
                    if (exc != null) {
                        momentsView.onError(exc);
                    } else {
                        // Reloads the moment object held since the request, not data taken from
                        // the response.
                        momentsView.loadMoment(moment);
                    }
                }
                return;
            }
            case 5: {
                MomentsView momentsViewRef = (MomentsView) host;
                AlertDialog dialog = (AlertDialog) tag;
                JSONObject data = (JSONObject) payload;
                // Acts only if the dialog is still showing. The positive button is re-enabled so
                // the user can retry after an error, and the dialog closes only on success.
                if (momentsViewRef.isAlive() && dialog.isShowing()) {
                    dialog.getButton(-1).setEnabled(true);
                    if (exc != null) {
                        momentsViewRef.onError(exc);
                    } else {
                        dialog.dismiss();
                        momentsViewRef.loadMoment(data);
                    }
                }
                return;
            }
            case 6: {
                NativeChatActivity nativeChatActivity = (NativeChatActivity) host;
                AccountSwitchDialog switchDialog = (AccountSwitchDialog) payload;
                String currentId = (String) tag;
                if (exc == null) {
                    // Adds rows only if this dialog is still the activity's accountSwitchDialog
                    // and the same user is signed in. An error is reported whether or not these
                    // hold.
                    if (switchDialog == nativeChatActivity.accountSwitchDialog && currentId.equals(nativeChatActivity.currentUserId())) {
                        JSONArray accounts = jSONObject.optJSONArray("accounts");
                        ActivityConsumer onSwitch = new ActivityConsumer(nativeChatActivity, 1);
                        Activity context = switchDialog.activity;
                        ArrayList list = SavedAccountStore.toObjectList(accounts);
                        // Rows are inserted below the dialog's first two children
                        int index = 2;
                        for (Object item : list) {
                            JSONObject account = (JSONObject) item;
                            String id = account.optString("id");
                            // The signed-in account is skipped, so only the other accounts are
                            // offered.
                            if (id.equals(currentId)) {
                                continue;
                            }
                            LinearLayout row = new LinearLayout(context);
                            row.setGravity(16);
                            row.setPadding(switchDialog.toPx(12), switchDialog.toPx(12), switchDialog.toPx(12), switchDialog.toPx(12));
                            row.setBackground(switchDialog.roundedBackground(-1, 12));
                            ImageView avatar = new CircleImageView(context, false, 10);
                            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            switchDialog.avatarLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("image", account), id);
                            row.addView(avatar, new LinearLayout.LayoutParams(switchDialog.toPx(42), switchDialog.toPx(42)));
                            TextView label = switchDialog.createText(15, -15455696, account.optString("name") + "\n" + account.optString("handle"));
                            label.setPadding(switchDialog.toPx(12), 0, 0, 0);
                            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
                            row.addView(switchDialog.createText(14, -16294836, "切换"));
                            switchDialog.rootLayout.addView(row, index);
                            // Tapping a row passes its account id through ClickListener2 to
                            // ActivityConsumer mode 1.
                            row.setOnClickListener(new ClickListener2(switchDialog, onSwitch, id, 1));
                            // With three other accounts, for example, the rows are inserted at
                            // positions 2, 3 and 4 in list order.
                            index++;
                        }
                    }
                } else {
                    nativeChatActivity.handleError(exc);
                }
                return;
            }
            case 7: {
                NativeChatActivity chatActivity = (NativeChatActivity) host;
                String resData = (String) tag;
                AlertDialog alertDialog = (AlertDialog) payload;
                // If the user changed since the request, the dialog is just closed. Otherwise the
                // confirm button is re-enabled, and on success the dialog closes and a toast is
                // shown.
                if (!resData.equals(chatActivity.currentUserId())) {
                    alertDialog.dismiss();
                } else {
                    alertDialog.getButton(-1).setEnabled(true);
                    if (exc != null) {
                        chatActivity.handleError(exc);
                    } else {
                        alertDialog.dismiss();
                        chatActivity.toast("已确认电脑登录");
                    }
                }
                return;
            }
            case 8: {
                ChatMessageView messageView = (ChatMessageView) host;
                LiveRoomCard liveRoomCard = (LiveRoomCard) payload;
                // Bound only while the message view still holds the same content object; this is
                // a reference comparison.
                if (messageView.content == tag && exc == null && jSONObject != null) {
                    liveRoomCard.bindData(jSONObject.optJSONObject("room"));
                }
                return;
            }
            default: {
                TradePanel panel = (TradePanel) host;
                JsonCallback callback = (JsonCallback) tag;
                ToggleState state = (ToggleState) payload;
                try {
                    // Runs the wrapped callback first, and the finally block does the bookkeeping
                    // even if that callback throws.
                    callback.onResult(jSONObject, exc);
                } finally {
                    // Counts down outstanding requests and reports once the last one has finished
                    if (state != null) {
                        // pending collects failures and stays true once any response had an error
                        // or no body. For example, with count 3 the third response brings count to
                        // 0, and if enabled is false, clearPendingRefresh learns whether any of
                        // the three failed.
                        boolean failed = state.pending |= exc != null || jSONObject == null;
                        int count = --state.count;
                        if (!state.enabled && count == 0) {
                            panel.clearPendingRefresh(state, failed);
                        }
                    }
                }
                return;
            }
        }
    }
}

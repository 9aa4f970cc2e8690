/*
 * Dispatches a click to one of 29 numbered behaviours, or a default, chosen by the kind given at
 * construction. Each branch casts target and payload to the types that branch expects. Each branch
 * reads or updates state owned by the target (a page, panel, dialog, activity or view) and usually
 * calls back into it. Many branches act only after a guard such as isActive, canSearch, isAlive or
 * an enabled check passes. The caller must pair kind with matching target and payload types,
 * because a mismatch surfaces as a ClassCastException on the click, not at construction. Any other
 * kind runs the economic calendar detail branch.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import cn.cyvenor.qingchat.FinanceCandleActivity;
import cn.cyvenor.qingchat.FinanceMarketActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import app.chat.widget.MomentsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionClickListener5 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value without its own case, negatives included, runs the
     * calendar detail default.
     */
    public final int kind;
    /**
     * Object the branch acts on; its runtime type depends on kind, e.g. ProfilePage for 0,
     * FriendAddView for 1 and 2, HelpScreen for 20 and 21.
     */
    public final Object target;
    /**
     * Per-kind argument: a Runnable, JSONObject, String, view or String array depending on the
     * branch.
     */
    public final Object payload;

    /**
     * Argument order is target, payload, kind; nothing is checked here, so wrong types only fail
     * when the view is clicked.
     */
    public ActionClickListener5(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ProfilePage profilePage = (ProfilePage) target;
                Runnable runnable = (Runnable) payload;
                // The action runs only while the page is active and not saving, so taps during a
                // save are dropped.
                if (profilePage.isActive() && !profilePage.saving) runnable.run();
                break;
            }
            case 1: {
                FriendAddView outer = (FriendAddView) target;
                Runnable runnable = (Runnable) payload;
                // Both search kinds, 1 and 2, check canSearch first; when it is false the click
                // does nothing.
                if (outer.canSearch()) {
                    runnable.run();
                }
                break;
            }
            case 2: {
                FriendAddView outer = (FriendAddView) target;
                JSONObject item = (JSONObject) payload;
                if (outer.canSearch()) {
                    outer.searchController.openResult(item);
                }
                break;
            }
            case 3: {
                ChatMessageView chatMessageView = (ChatMessageView) target;
                TextView textView = (TextView) payload;
                // Hides the payload text view, then reloads; the target's content must be a
                // WebView for the cast to hold.
                textView.setVisibility(View.GONE);
                ((WebView) chatMessageView.content).reload();
                break;
            }
            case 4: {
                ChatArchivePanel chatArchivePanel = (ChatArchivePanel) target;
                // The filter is stored first because renderTypeFilters and loadPage read
                // typeFilter; loadPage(false) then reloads using it.
                chatArchivePanel.typeFilter = (String) payload;
                chatArchivePanel.renderTypeFilters();
                chatArchivePanel.loadPage(false);
                break;
            }
            case 5: {
                NetworkErrorView networkErrorView = (NetworkErrorView) target;
                ChatActionRunnable chatActionRunnable = (ChatActionRunnable) payload;
                // The retry button's enabled state is the guard, so a click on a disabled button
                // does not rerun the action.
                if (networkErrorView.retryButton.isEnabled()) {
                    chatActionRunnable.run();
                }
                break;
            }
            case 6: {
                BlockListPage blockListPage = (BlockListPage) target;
                blockListPage.confirmToggle((JSONObject) payload, false);
                break;
            }
            case 7: {
                ContactsPanel contactPickerView = (ContactsPanel) target;
                contactPickerView.scrollToLetter((String) payload);
                break;
            }
            case 8: {
                MomentsAdapter chatEventHolder = (MomentsAdapter) target;
                JSONObject jsonObject = (JSONObject) payload;
                ((ContactsPanel) (chatEventHolder.owner)).controller.activity.dialogManager.openProfile(jsonObject);
                break;
            }
            case 9: {
                GroupCreateDialog groupCreateDialog = (GroupCreateDialog) target;
                JSONObject jsonObject = (JSONObject) payload;
                // A row with no id yields optString's empty string, which is what toggleSelection
                // receives.
                groupCreateDialog.toggleSelection(jsonObject.optString("id"));
                break;
            }
            case 10: {
                GroupCreateDialog groupCreateDialog = (GroupCreateDialog) target;
                String letter = (String) payload;
                // Looks up the list position stored for the letter and scrolls it to the top edge
                // with offset 0; the letter must have an entry in sectionIndex.
                LinearLayoutManager layoutManager = (LinearLayoutManager) groupCreateDialog.contactList.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(
                        (Integer) groupCreateDialog.sectionIndex.get(letter),
                        0
                );
                break;
            }
            case 11: {
                MomentsAdapter chatEventHolder = (MomentsAdapter) target;
                String letter = (String) payload;
                ((GroupCreateDialog) chatEventHolder.owner).toggleSelection(letter);
                break;
            }
            case 12: {
                EmojiPickerView emojiPickerView = (EmojiPickerView) target;
                AssetItem emojiEntry = (AssetItem) payload;
                String value = emojiEntry.value;
                // Only values accepted by emojiFilter are recorded and reported; others leave the
                // recents untouched and skip onPicked.
                if (emojiPickerView.emojiFilter.test(value)) {
                    ArrayList arrayList = emojiPickerView.loadRecentEmojis();
                    // Removing before inserting at index 0 moves a repeated emoji to the front
                    // instead of storing it twice.
                    arrayList.remove(value);
                    arrayList.add(0, value);
                    // Only the 24 most recent emojis are kept
                    List list = (arrayList.size() > 24)
                            ? arrayList.subList(0, 24)
                            : arrayList;
                    // Mode 0 is MODE_PRIVATE; the list is saved as a JSON array string under a key
                    // that includes recentKey, so each key keeps its own recents.
                    android.content.SharedPreferences sharedPreferences = emojiPickerView.activity.getSharedPreferences("chat-emoji", 0);
                    sharedPreferences.edit()
                            .putString("recent." + emojiPickerView.recentKey, new JSONArray(list).toString())
                            .apply();
                    emojiPickerView.onPicked.run();
                }
                break;
            }
            case 13: {
                FinanceMarketActivity financeMarketActivity = (FinanceMarketActivity) target;
                RoomInfo roomInfo = (RoomInfo) payload;
                String[] categoryNames = FinanceMarketActivity.categoryNames;
                Intent intent = new Intent(financeMarketActivity, FinanceCandleActivity.class)
                        .putExtra("symbol", roomInfo.roomId);
                JSONObject body = financeMarketActivity.quotes;
                JSONObject item = QuoteUtils.findItemById(
                        roomInfo.roomId,
                        body
                );
                // The quote JSON is attached only when the id is found in the cached quotes;
                // otherwise the candle screen receives just the symbol.
                if (item != null) intent.putExtra("quote", item.toString());
                financeMarketActivity.startActivity(intent);
                break;
            }
            case 14: {
                ForwardDialog forwardDialog = (ForwardDialog) target;
                forwardDialog.onChatClicked((JSONObject) payload);
                break;
            }
            case 15: {
                SettlementDialog settlementDialog = (SettlementDialog) target;
                JSONObject settlement = (JSONObject) payload;
                // Hands the chosen settlement object to the consumer held by the dialog's context.
                settlementDialog.context.quote.accept(settlement);
                break;
            }
            case 16: {
                GroupAnnouncementPanel groupAnnouncementPanel = (GroupAnnouncementPanel) target;
                String str = (String) payload;
                // Shows the announcement text in a dialog titled "Group announcement", only while
                // the panel reports it is available.
                if (groupAnnouncementPanel.isAvailable()) {
                    groupAnnouncementPanel.showTextDialog("群公告", str);
                }
                break;
            }
            case 17: {
                GroupInfoPage groupInfoPage = (GroupInfoPage) target;
                JSONObject jsonObject = (JSONObject) payload;
                // The edited group JSON is passed to onSave only while the page is alive.
                if (groupInfoPage.isAlive()) groupInfoPage.onSave.accept(jsonObject);
                break;
            }
            case 18: {
                GroupInfoPage groupInfoPage = (GroupInfoPage) target;
                ArrayList arrayList = (ArrayList) payload;
                // An owner cannot leave while the payload list holds more than one entry and is
                // told to transfer ownership first; with one entry, or for a non-owner, a
                // confirmation runs GroupActionRunnable kind 10.
                if (groupInfoPage.isOwner() && arrayList.size() > 1) {
                    groupInfoPage.showInfo("请先转让群主", "在群管理中完成群主转让后即可退出。");
                } else {
                    groupInfoPage.confirm(
                            "退出群聊？", "退出后需要重新邀请才能加入。", new GroupActionRunnable(groupInfoPage, 10)
                    );
                }
                break;
            }
            case 19: {
                GroupListPanel groupListPanel = (GroupListPanel) target;
                JSONObject jsonObject = (JSONObject) payload;
                if (groupListPanel.isActive()) {
                    // The panel is closed before the chosen group is handed to onOpen.
                    groupListPanel.close();
                    groupListPanel.onOpen.accept(jsonObject);
                }
                break;
            }
            case 20: {
                HelpScreen helpScreen = (HelpScreen) target;
                String category = (String) payload;
                // Tapping the selected category again clears it to the empty string: selected "A",
                // tap "A" gives "", tap "A" again gives "A".
                helpScreen.category = helpScreen.category.equals(category)
                        ? ""
                        : category;
                // showAll is set on every category tap, selecting or clearing, before the list is
                // rebuilt.
                helpScreen.showAll = true;
                helpScreen.refreshFaqList();
                break;
            }
            case 21: {
                HelpScreen helpScreen = (HelpScreen) target;
                Runnable runnable = (Runnable) payload;
                // Requires the help screen to be open and its host's target, cast to ProfileView,
                // to allow showing.
                if (!helpScreen.closed && ((ProfileView) helpScreen.host.target).canShow()) {
                    runnable.run();
                }
                break;
            }
            case 22: {
                Dialog dialog = (Dialog) target;
                ChatActionRunnable2 chatActionRunnable = (ChatActionRunnable2) payload;
                // The dialog is dismissed before the action runs.
                dialog.dismiss();
                chatActionRunnable.run();
                break;
            }
            case 23: {
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) target;
                String emoji = (String) payload;
                // A click while logged out closes the activity instead of inserting.
                if (!liveDemoActivity.isLoggedIn()) {
                    liveDemoActivity.finish();
                } else {
                    int inputLength = liveDemoActivity.inputField.length();
                    int insertLength = emoji.length();
                    // The limit counts UTF-16 chars of the current text plus the emoji: 198 + 2 =
                    // 200 is inserted, 199 + 2 = 201 shows the 200-character toast.
                    if (inputLength + insertLength > 200) {
                        ChatUtils.showToast(liveDemoActivity, "直播消息最多200字");
                    } else {
                        EmojiRenderer.insertLimited(liveDemoActivity.inputField, emoji);
                        // The quick panel hides only after a successful insert.
                        liveDemoActivity.quickPanel.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 24: {
                EditText editText = (EditText) target;
                TextView toggleText = (TextView) payload;
                int flag = MainActivity.DEFAULT_FLAG;
                // Masked state is read from the current transformation's type; the label then
                // names what the next tap does, "hide" after revealing.
                boolean hidden = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
                editText.setTransformationMethod(hidden
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance()
                );
                // Puts the cursor back at the end of the text after the transformation is swapped.
                editText.setSelection(editText.length());
                toggleText.setText(hidden ? "隐藏" : "显示");
                toggleText.setContentDescription(hidden ? "隐藏密码" : "显示密码");

                break;
            }
            case 25: {
                MarketPanel marketPanel = (MarketPanel) target;
                String direction = (String) payload;
                // Reads the code and price for the selected row; the dialog is a preview whose
                // message states that no order is submitted.
                String code = MarketPanel.codeTable[marketPanel.selectedIndex][0];
                String price = MarketPanel.priceText(marketPanel.selectedIndex);
                String msg = code + " · " + direction + "\n演示参考价 " + price + "\n此操作不会提交订单。";
                new AlertDialog.Builder(marketPanel.activity)
                        .setTitle("模拟方向预览")
                        .setMessage(msg)
                        .setPositiveButton("关闭", null)
                        .show();
                break;
            }
            case 26: {
                TipPresenter tipPresenter = (TipPresenter) target;
                JSONObject conversation = (JSONObject) payload;
                // The overlay is released before the activity switches to the conversation.
                tipPresenter.releaseOverlay();
                NativeChatActivity nativeActivity = tipPresenter.callback.activity;
                nativeActivity.openConversation(conversation);
                break;
            }
            case 27: {
                MomentsView momentsView = (MomentsView) target;
                String senderId = (String) payload;
                // A null listener or empty sender id makes the tap a no-op; otherwise the listener
                // receives a one-key object with sender_id.
                if (momentsView.listener != null && !senderId.isEmpty()) {
                    momentsView.listener.accept(ApiClient.jsonOf("sender_id", senderId));
                }
                break;
            }
            case 28: {
                final NativeChatActivity activity = (NativeChatActivity) target;
                final FrameLayout wrapBtn = (FrameLayout) payload;
                // In voice mode the voice/text toggle is clicked first, back to text input. The
                // emoji panel opens either way.
                if (activity.voiceMode) {
                    wrapBtn.performClick();
                }
                // togglePanel(true) here; ChatActionClickListener2 id 11 calls it with false.
                activity.togglePanel(true);
                break;
            }
            default: {
                // Builds a detail dialog from a calendar row array; indexes 0 through 14 are read,
                // so the array needs at least 15 entries.
                EconomicCalendarView view = (EconomicCalendarView) target;
                String[] calendarInfo = (String[]) payload;
                String res = view.sourceName;
                StringBuilder sb = new StringBuilder("\n\n重要性：");
                String level = "未评级";
                try {
                    // Rating at index 4: values above 5 are clamped (7 gives the label for 5),
                    // zero or negative keep "unrated", and a non-number is caught and also keeps
                    // "unrated".
                    int rating = Integer.parseInt(calendarInfo[4]);
                    if (rating > 0)
                        level = ChatUtils.ratingLabel(Math.min(5, rating));
                } catch (Exception ignored) {
                }
                String content = sb.append(level)
                        .append("\n前值：").append(calendarInfo[9])
                        .append("   预期：").append(calendarInfo[10])
                        .append("\n公布：").append(calendarInfo[11])
                        .append("   修正：").append(calendarInfo[12])
                        .append("\n影响：").append(calendarInfo[13])
                        .append("\n状态：").append(calendarInfo[14]).toString();
                String source = calendarInfo[8];
                // The positive button reads unfavourite or favourite depending on whether index 0
                // is in visibleIds; DialogChoiceListener kind 12 gets the whole row, kind 13 the
                // source from index 8.
                new AlertDialog.Builder(view.activity)
                        .setTitle(calendarInfo[3])
                        .setMessage(
                                calendarInfo[6] + "  " + calendarInfo[1]
                                        + "（北京时间）\n" + res
                                        + "\n\n" + calendarInfo[5] + content
                        ).setPositiveButton(view.visibleIds.contains(calendarInfo[0]) ? "取消收藏" : "收藏日程",
                                new DialogChoiceListener(view, calendarInfo, 12))
                        .setNeutralButton("查看来源",
                                new DialogChoiceListener(view, source, 13))
                        .setNegativeButton("关闭", null).show();
                break;
            }
        }
    }
}

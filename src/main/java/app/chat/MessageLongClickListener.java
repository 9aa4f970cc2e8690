/*
 * Handles long presses on chat rows through one listener whose mode chooses the response. In
 * message mode, and in every mode other than 0, it opens the activity's message menu on the
 * bubble. In conversation-list mode 0 it builds its own popup of row actions, sizes and clamps it
 * to the visible screen, and records it in activity.menuPopup after dismissing any earlier one.
 * Every mode returns true, so the press is always consumed.
 */
package app.chat;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class MessageLongClickListener implements View.OnLongClickListener {
    public final ChatAdapter host;
    public final JSONObject message;
    public final MessageViewHolder holder;
    public final int mode;

    public MessageLongClickListener(ChatAdapter adapter, JSONObject item, MessageViewHolder row, int kind) {
        this.mode = kind;
        this.host = adapter;
        this.message = item;
        this.holder = row;
    }

    @Override
    public final boolean onLongClick(View v) {
        return switch (this.mode) {
            case 0 -> {
                NativeChatActivity activity = this.host.activity;
                if (this.host.messageMode) {
                    activity.showMessageMenu(this.message, this.holder.bubble);
                } else {
                    View anchor = this.holder.rowView;
                    String chatId = activity.currentUserId();
                    // Rows whose user:id key is in knownIds get no menu, yet the press is still
                    // consumed.
                    String pendingKey = chatId + ":" + this.message.optString("id");
                    if (!activity.knownIds.contains(pendingKey)) {
                        // The first two labels depend on current state: an unread count above zero
                        // offers mark-read, and a nonzero pinned value offers unpin.
                        List<String> labels = Arrays.asList(new String[]{this.message.optInt("unread") > 0 ? "标为已读" : "标为未读", this.message.optInt("pinned") != 0 ? "取消置顶" : "置顶该聊天"});
                        ArrayList<String> actionLabels = new ArrayList<>(labels);
                        // Assistant, system and support chats cannot be hidden or deleted, so they
                        // get only the two toggles.
                        if (!Arrays.asList(new String[]{"assistant", "system", "support"}).contains(this.message.optString("kind"))) {
                            actionLabels.add("不显示该聊天");
                            actionLabels.add("删除该聊天");
                        }
                        PopupWindow previous = activity.menuPopup;
                        if (previous != null) previous.dismiss();
                        ChatResultConsumer action = new ChatResultConsumer(activity, chatId, this.message);
                        Rect bounds = new Rect();
                        anchor.getWindowVisibleDisplayFrame(bounds);
                        int margin = ChatUtils.dpToPx(activity, 12.0f);
                        // An empty visible frame falls back to the full display size, so the width
                        // and clamping below stay positive.
                        if (bounds.width() < 1) bounds.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
                        // The width is 196dp but never wider than the frame minus a 12dp margin on
                        // each side.
                        int width = Math.min(ChatUtils.dpToPx(activity, 196.0f), bounds.width() - margin * 2);
                        LinearLayout card = ChatUtils.createVerticalLayout(activity);
                        card.setBackground(ChatUtils.createRoundedBackground(activity, -1, 10));
                        card.setClipToOutline(true);
                        PopupWindow popup = new PopupWindow(card, width, -2, true);
                        // The transparent window background lets the card's rounded background
                        // show through.
                        popup.setBackgroundDrawable(new ColorDrawable(0));
                        popup.setOutsideTouchable(true);
                        popup.setElevation(ChatUtils.dpToPx(activity, 8.0f));
                        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                        for (String label : actionLabels) {
                            TextView item = ChatUtils.createTextView(activity, label, 15, -15259358);
                            item.setGravity(16);
                            item.setPadding(ChatUtils.dpToPx(activity, 20.0f), 0, ChatUtils.dpToPx(activity, 20.0f), 0);
                            item.setFocusable(true);
                            item.setBackground(new RippleDrawable(ColorStateList.valueOf(-2298655), new ColorDrawable(-1), null));
                            card.addView(item, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 48.0f)));
                            // ClickListener2 action 4 receives the popup, the shared
                            // ChatResultConsumer and this label.
                            item.setOnClickListener(new ClickListener2(popup, action, label, 4));
                        }
                        int[] position = new int[2];
                        anchor.getLocationOnScreen(position);
                        // The height is estimated as 48dp per item, matching the item height
                        // above, and is used for vertical clamping.
                        int height = ChatUtils.dpToPx(activity, actionLabels.size() * 48);
                        // The popup is centred on the anchor, then clamped into the frame. At 3x
                        // density with a 1080px frame, the margin is 36 and the width 588. An
                        // anchor at x 900 that is 200 wide centres at 706, but is clamped to
                        // 1080-588-36 = 456.
                        int x = Math.max(bounds.left + margin, Math.min(position[0] + anchor.getWidth() / 2 - width / 2, bounds.right - width - margin));
                        // The top edge starts at the anchor's vertical centre and is pulled up if
                        // the menu would pass the bottom margin.
                        int y = Math.max(bounds.top + margin, Math.min(position[1] + anchor.getHeight() / 2, bounds.bottom - height - margin));
                        popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
                        activity.menuPopup = popup;
                    }
                }
                yield true;
            }
            // Mode 1 and the default case behave alike and open the message menu on the bubble.
            case 1 -> {
                this.host.activity.showMessageMenu(this.message, this.holder.bubble);
                yield true;
            }
            default -> {
                this.host.activity.showMessageMenu(this.message, this.holder.bubble);
                yield true;
            }
        };
    }
}

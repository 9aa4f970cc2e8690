/*
 * Shows either the home page's conversation rows or the open conversation's messages, depending on
 * messageMode, which is fixed at construction. Items are JSONObjects held by an AsyncListDiffer.
 * That differ's current list is the only source for the item count and for binding, and it matches
 * items by ChatUtils.getConversationKey and content by the full JSON text. onCreateViewHolder only
 * makes an empty vertical row. onBindViewHolder wipes that row and the holder's view references,
 * then routes to bindConversation or bindMessage, which build every child anew. bindMessage also
 * reads live activity state: the user id, selection mode, the audio player and the transcription
 * maps.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The chat activity's list adapter: conversation rows on the home page, or the open
 * conversation's messages when messageMode is set. Lists are handed in through the differ; every
 * bind rebuilds the row, so rows never keep views of an earlier item.
 */
public final class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    public final NativeChatActivity activity;
    public final boolean messageMode;
    public final Context context;
    /**
     * The differ computes list changes off the main thread and applies them to this adapter, so
     * getCurrentList(), not any outside list, tells what a position holds.
     */
    public final AsyncListDiffer<JSONObject> differ;
    // Made once: every bound row and time header formats a time.
    public final SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    /**
     * Used for times not on the current day, for example a time with month, day and 09:05.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);

    public ChatAdapter(NativeChatActivity activity, boolean messageMode) {
        this.activity = activity;
        this.messageMode = messageMode;
        this.context = activity;
        this.differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<JSONObject>() {
            @Override
            public boolean areItemsTheSame(JSONObject oldItem, JSONObject newItem) {
                // Items with the same key count as the same row and are updated in place. equals
                // is called on the old item's key, so that key must not be null.
                return ChatUtils.getConversationKey(oldItem).equals(ChatUtils.getConversationKey(newItem));
            }

            @Override
            public boolean areContentsTheSame(JSONObject oldItem, JSONObject newItem) {
                // Contents match only when the whole JSON text is identical. Any changed field,
                // such as an unread count or a local status, rebinds the row.
                return oldItem.toString().equals(newItem.toString());
            }
        });
    }

    @Override
    public final int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public final MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row starts empty, because every bind removes and rebuilds all of its children.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new MessageViewHolder(row);
    }

    @Override
    public final void onBindViewHolder(MessageViewHolder holder, int position) {
        LinearLayout row = (LinearLayout) holder.itemView;
        // Holders are recycled across items. Without this reset, a row reused for a text message
        // could keep an old voice label, dot or click listener from an earlier item.
        row.removeAllViews();
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        row.setBackground(null);
        holder.rowView = row;
        holder.bubble = null;
        holder.contentView = null;
        holder.voiceView = null;
        holder.unheardDot = null;
        holder.actionView = null;
        JSONObject item = differ.getCurrentList().get(position);
        if (messageMode) {
            // The position is passed on because the time header compares against the previous item
            // in the list.
            bindMessage(holder, row, item, position);
        } else {
            bindConversation(holder, row, item);
        }
    }

    public final int dp(int value) {
        return ChatUtils.dpToPx(context, value);
    }

    public final String timeText(long time) {
        // A missing or non-positive time shows nothing, not a 1970 date.
        if (time <= 0) return "";
        return (DateUtils.isToday(time) ? todayFormat : dateFormat).format(new Date(time));
    }

    public final void bindConversation(MessageViewHolder holder, LinearLayout row, JSONObject conversation) {
        LinearLayout line = ChatUtils.createCenteredRow(context);
        line.setPadding(dp(12), dp(10), dp(12), dp(10));
        // A non-zero "pinned" tints the row light green; all other rows are white.
        line.setBackground(ChatUtils.createRoundedBackground(context, conversation.optInt("pinned") != 0 ? 0xFFEAF3EC : 0xFFFFFFFF, 14));
        String kind = conversation.optString("kind");
        CircleImageView avatar = new CircleImageView(context, false, 12);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Direct chats show the peer's picture keyed by the peer id. Any other kind uses the
        // conversation's own image and id.
        if ("direct".equals(kind)) {
            activity.mediaLoader.loadSmall(avatar, conversation.optString("peer_image"), conversation.optString("peer_id"));
        } else {
            activity.mediaLoader.loadSmall(avatar, conversation.optString("image"), conversation.optString("id"));
        }
        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(dp(48), dp(48)));
        // A negative unread count is clamped to 0.
        int unread = Math.max(0, conversation.optInt("unread"));
        boolean muted = conversation.optInt("muted") != 0;
        // A manual_unread flag can show the badge even with no count. A muted or count-less badge
        // is an empty 10dp dot. Otherwise it shows the count, capped as "99+", at least 18dp wide.
        // For example, 150 unread and not muted gives "99+"; 5 unread and muted gives a dot.
        if (unread > 0 || conversation.optInt("manual_unread") != 0) {
            TextView badge = ChatUtils.createTextView(context, muted || unread == 0 ? "" : unread > 99 ? "99+" : String.valueOf(unread), 10, -1);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(muted || unread == 0 ? 10 : 18));
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setBackground(ChatUtils.createRoundedBackground(context, -40357, 10));
            avatarFrame.addView(badge, new FrameLayout.LayoutParams(-2, dp(muted || unread == 0 ? 10 : 18), Gravity.TOP | Gravity.END));
        }
        // The 52dp frame around the 48dp avatar leaves a margin at the top end for the badge.
        line.addView(avatarFrame, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout texts = ChatUtils.createVerticalLayout(context);
        texts.setPadding(dp(10), 0, 0, 0);
        LinearLayout top = ChatUtils.createCenteredRow(context);
        String titleText = conversation.optString("title");
        TextView title = ChatUtils.createTextView(context, titleText, 16, -15193562);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(null, Typeface.BOLD);
        // With weight 1 the title takes the leftover width and ellipsizes, so the time always
        // stays visible at the right.
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        top.addView(ChatUtils.createTextView(context, timeText(conversation.optLong("updated_at")), 11, -8877695));
        texts.addView(top);
        int mentions = conversation.optInt("mentions");
        // Any positive mention count puts the @-marker before the preview text.
        String previewText = (mentions > 0 ? "[有人@我] " : "") + conversation.optString("preview");
        TextView preview = ChatUtils.createTextView(context, previewText, 13, -8877695);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(0, dp(4), 0, 0);
        EmojiRenderer.applyEmojiSpans(preview);
        texts.addView(preview);
        line.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        row.addView(line, params);
        // Only a positive count is read out. A row that is only flagged as manually unread says
        // just its title.
        row.setContentDescription(titleText + (unread > 0 ? "，" + unread + "条未读" : ""));
        row.setOnClickListener(new MessageActionClickListener(this, conversation, 3));
        row.setOnLongClickListener(new MessageLongClickListener(this, conversation, holder, 0));
    }

    /**
     * Builds one message row top-down: an optional time header, then either a recall notice or a
     * line holding an optional selection mark, the avatar and a column with the name, bubble and
     * send state.
     */
    public final void bindMessage(MessageViewHolder holder, LinearLayout row, JSONObject message, int position) {
        NativeChatActivity activity = this.activity;
        String userId = activity.currentUserId();
        String conversationId = activity.currentConversationId();
        boolean fromSelf = message.optString("sender_id").equals(userId);
        String status = ApiClient.optStringOrEmpty("local_status", message);
        // Any local_status marks a message that is still local. An empty status means the server
        // copy.
        boolean outgoing = !status.isEmpty();
        String body = message.optString("body");
        String fileId = ApiClient.optStringOrEmpty("attachment_id", message);
        String mime = ApiClient.optStringOrEmpty("file_mime", message);
        row.setPadding(dp(12), dp(4), dp(12), dp(4));
        // The time shows above the first message and wherever five minutes have passed.
        long created = message.optLong("created_at");
        // 300000 ms is five minutes. For example, a message at 10:00:00 followed by one at
        // 10:06:00 has a gap of 360000, so a header appears. A gap of exactly five minutes shows
        // none.
        long previous = position > 0 ? differ.getCurrentList().get(position - 1).optLong("created_at") : 0;
        if (position == 0 || created - previous > 300000L) {
            TextView time = ChatUtils.createTextView(context, timeText(created), 11, -8877695);
            time.setGravity(Gravity.CENTER);
            time.setPadding(0, dp(6), 0, dp(6));
            row.addView(time, new LinearLayout.LayoutParams(-1, -2));
        }
        // A recalled message shows only a centred notice and returns early. There is no avatar,
        // bubble listener or row long-click, and holder.bubble points at the notice.
        if (message.optLong("recalled_at") > 0) {
            TextView recalled = ChatUtils.createTextView(context,
                    fromSelf ? "你撤回了一条消息" : message.optString("sender_name", "对方") + "撤回了一条消息", 12, -8877695);
            recalled.setGravity(Gravity.CENTER);
            recalled.setPadding(0, dp(4), 0, dp(4));
            row.addView(recalled, new LinearLayout.LayoutParams(-1, -2));
            holder.bubble = recalled;
            return;
        }
        LinearLayout line = new LinearLayout(context);
        line.setGravity(fromSelf ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP);
        // In selection mode a filled or hollow mark shows membership in selectedIds, and a tap
        // anywhere on the row goes to the selection action.
        if (activity.selectionMode) {
            boolean selected = activity.selectedIds.contains(message.optString("id"));
            TextView check = ChatUtils.createTextView(context, selected ? "●" : "○", 18, selected ? -16220325 : -8877695);
            check.setGravity(Gravity.CENTER);
            check.setContentDescription(selected ? "已选择" : "未选择");
            check.setOnClickListener(new MessageActionClickListener(this, message, 2));
            line.addView(check, new LinearLayout.LayoutParams(dp(32), dp(40)));
            row.setOnClickListener(new MessageActionClickListener(this, message, 4));
        }
        CircleImageView avatar = new CircleImageView(context, false, 10);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        activity.mediaLoader.loadSmall(avatar, message.optString("sender_image"), message.optString("sender_id"));
        avatar.setContentDescription(message.optString("sender_name"));
        avatar.setOnClickListener(new MessageActionClickListener(this, message, 5));
        LinearLayout column = ChatUtils.createVerticalLayout(context);
        column.setGravity(fromSelf ? Gravity.END : Gravity.START);
        JSONObject conversation = activity.currentConversation;
        // Sender names appear only above other people's messages, in group conversations, and only
        // when showMemberNames is on.
        if (!fromSelf && conversation != null && "group".equals(conversation.optString("kind")) && activity.showMemberNames) {
            column.addView(ChatUtils.createTextView(context, message.optString("sender_name"), 11, -8877695));
        }
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The bubble may use the screen width less 108dp, or 140dp in selection mode, and never
        // less than 120dp. On a 360dp-wide screen that is 252dp, or 220dp while selecting.
        int maxWidth = Math.max(dp(120), width - dp(activity.selectionMode ? 140 : 108));
        LinearLayout bubble = ChatUtils.createVerticalLayout(context);
        bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
        bubble.setBackground(ChatUtils.createRoundedBackground(context, fromSelf ? 0xFFD7F1DF : 0xFFFFFFFF, 14));
        holder.bubble = bubble;
        if (!ApiClient.optStringOrEmpty("reply_to", message).isEmpty()) {
            TextView quote = ChatUtils.createTextView(context,
                    message.optString("reply_name") + "：" + message.optString("reply_body"), 12, -8877695);
            quote.setMaxLines(2);
            quote.setEllipsize(TextUtils.TruncateAt.END);
            quote.setPadding(dp(8), dp(4), dp(8), dp(4));
            quote.setBackground(ChatUtils.createRoundedBackground(context, 0x14000000, 8));
            quote.setOnClickListener(new MessageActionClickListener(this, message, 0));
            LinearLayout.LayoutParams quoteParams = new LinearLayout.LayoutParams(-2, -2);
            quoteParams.bottomMargin = dp(6);
            bubble.addView(quote, quoteParams);
        }
        // Exactly one content kind is drawn, in this order: a rich message kind, then an image
        // file, then an audio file, then any other file.
        String kind = ChatMessageView.messageKind(message);
        if (!kind.isEmpty()) {
            ChatMessageView rich = new ChatMessageView(context);
            // Subtracting 24dp covers the bubble's 12dp padding on each side, and the result is
            // capped at 240dp.
            rich.bind(message, Math.min(maxWidth - dp(24), dp(240)), activity.mediaLoader, activity.api);
            bubble.addView(rich);
        } else if (!fileId.isEmpty() && mime.startsWith("image/")) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("图片");
            activity.mediaLoader.loadThumbnail(image, "/api/chat/files/" + Uri.encode(fileId) + "?inline=1&variant=thumb");
            bubble.addView(image, new LinearLayout.LayoutParams(dp(180), dp(180)));
        } else if (!fileId.isEmpty() && mime.startsWith("audio/")) {
            LinearLayout voice = ChatUtils.createCenteredRow(context);
            String name = message.optString("file_name");
            // The seconds come from the file name only when it matches the voice-note pattern. The
            // three-character prefix is cut off up to the seconds mark, so a name like
            // "语音-12秒-a.m4a" gives "12″". Any other name shows no duration.
            String seconds = name.matches("语音-[0-9]+秒-.*") ? name.substring(3, name.indexOf('秒')) + "″" : "";
            TextView label = ChatUtils.createTextView(context, "▶ 语音 " + seconds, 15, -15193562);
            label.setTag(message.optString("id"));
            AudioPlayer player = activity.audioPlayer;
            // When this message is the one playing, the newly built label becomes the player's
            // active view and shows the playing text, so a rebind does not lose the indicator.
            if (player != null && message.optString("id").equals(player.activeTag)) {
                player.activeView = label;
                label.setText("播放中");
            }
            voice.addView(label);
            holder.contentView = label;
            holder.voiceView = label;
            View dot = new View(context);
            dot.setBackground(ChatUtils.createRoundedBackground(context, -40357, 4));
            // Voice notes the user sent never get a dot. Others are looked up by message id in a
            // preferences file per conversation, and count as unheard until set.
            boolean heard = fromSelf || context.getSharedPreferences("voice-heard-" + conversationId, 0).getBoolean(message.optString("id"), false);
            dot.setVisibility(heard ? View.GONE : View.VISIBLE);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotParams.leftMargin = dp(8);
            voice.addView(dot, dotParams);
            holder.unheardDot = dot;
            bubble.addView(voice);
            // The key includes the user id, so transcription states of different accounts on the
            // same device do not mix.
            String key = userId + ":" + message.optString("id");
            String transcript = (String) activity.transcribeStates.get(key);
            String failure = (String) activity.transcribeErrors.get(key);
            // Text is shown in this order of precedence: in progress, then a finished transcript
            // (an empty one gets the "no text found" line), then a failure.
            if (activity.transcribing.contains(key) || transcript != null || failure != null) {
                TextView text = ChatUtils.createTextView(context, activity.transcribing.contains(key) ? "正在转文字…"
                        : transcript != null ? (transcript.isEmpty() ? "未识别到文字" : transcript) : "转文字失败，点击重试", 14, -15193562);
                text.setPadding(0, dp(6), 0, 0);
                // Tap-to-retry is attached only to a failure that is not already being retried and
                // has no transcript.
                if (transcript == null && failure != null && !activity.transcribing.contains(key)) {
                    text.setOnClickListener(new ChatActionClickListener3(this, status, message, 0));
                }
                if (transcript != null) {
                    // A long press on the transcript copies it.
                    text.setOnLongClickListener(new LongClickAction(this, transcript, 1));
                }
                bubble.addView(text);
            }
        } else if (!fileId.isEmpty()) {
            LinearLayout file = ChatUtils.createCenteredRow(context);
            file.addView(new IconView2(context, "file", -16220325), new LinearLayout.LayoutParams(dp(30), dp(30)));
            LinearLayout info = ChatUtils.createVerticalLayout(context);
            info.setPadding(dp(8), 0, 0, 0);
            TextView fileName = ChatUtils.createTextView(context, message.optString("file_name", "文件"), 14, -15193562);
            fileName.setMaxLines(2);
            fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            info.addView(fileName);
            info.addView(ChatUtils.createTextView(context, ChatUtils.formatFileSize(message.optLong("file_size")), 11, -8877695));
            file.addView(info, new LinearLayout.LayoutParams(-2, -2));
            bubble.addView(file);
        }
        // Body text is skipped for contact, location and live kinds. For every other message,
        // including files and images, it is shown under the content.
        if (!body.isEmpty() && !kind.equals("contact") && !kind.equals("location") && !kind.equals("live")) {
            TextView text = ChatUtils.createTextView(context, body, 16, -15193562);
            text.setTextIsSelectable(false);
            EmojiRenderer.applyEmojiSpans(text);
            bubble.addView(text, new LinearLayout.LayoutParams(-2, -2));
            // A voice label set above stays the holder's contentView. The body text fills that
            // slot only when nothing else has.
            if (holder.contentView == null) holder.contentView = text;
        }
        // The click listener gets every value already worked out here, so it need not read the
        // message again.
        bubble.setOnClickListener(new MessageClickListener(this, message, status, outgoing, fileId, mime, holder, fromSelf, conversationId, body));
        bubble.setOnLongClickListener(new MessageLongClickListener(this, message, holder, 1));
        column.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        // "failed" shows a red retry line; any other non-empty status shows the sending text. Both
        // lines go to the same listener with action 1.
        if (!status.isEmpty()) {
            TextView state = ChatUtils.createTextView(context, status.equals("failed") ? "发送失败，点击重试" : "发送中…", 11,
                    status.equals("failed") ? -2605771 : -8877695);
            state.setPadding(0, dp(3), 0, 0);
            state.setOnClickListener(new ChatActionClickListener3(this, status, message, 1));
            column.addView(state);
            holder.actionView = state;
        }
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        // Own messages put the column first and the avatar on the right; others put the avatar on
        // the left. The column takes weight 1 either way.
        if (fromSelf) {
            avatarParams.leftMargin = dp(8);
            line.addView(column, new LinearLayout.LayoutParams(0, -2, 1.0F));
            line.addView(avatar, avatarParams);
        } else {
            avatarParams.rightMargin = dp(8);
            line.addView(avatar, avatarParams);
            line.addView(column, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        row.addView(line, new LinearLayout.LayoutParams(-1, -2));
        // The row gets its own long-click (action 2) besides the bubble's (action 1), so a long
        // press outside the bubble also reaches this message.
        row.setOnLongClickListener(new MessageLongClickListener(this, message, holder, 2));
    }
}

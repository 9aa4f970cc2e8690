/*
 * Handles the chat screen's button taps: actionId, fixed at construction, picks one of 17 numbered
 * actions or a default, all run against the same NativeChatActivity. Most delegate straight to an
 * activity method, and several ids share a behaviour (0 and 10 go back, 1 and 13 open the chat
 * menu, 2 and 9 the add menu, 3 and 6 reload messages with false). The larger branches open the
 * file archive panel, build the moments post editor, and send the typed text along with any reply
 * target. The default leaves multi-select mode and clears the selection.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class ChatActionClickListener2 implements View.OnClickListener {
    /**
     * Any id without its own case, negative included, runs the selection-exit default.
     */
    public final int actionId;
    public final NativeChatActivity activity;

    public ChatActionClickListener2(NativeChatActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0:
                {
                    // Goes through the back-press dispatcher so registered back callbacks receive
                    // the event before the activity's own handling.
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
            case 1:
                {
                    activity.showChatMenu();
                    return;
                }
            case 2:
                {
                    activity.showAddMenu();
                    return;
                }
            case 3:
                {
                    activity.loadMessages(false);
                    return;
                }
            case 4:
                {
                    final NativeChatActivity outer = activity;
                    // User id and conversation id are captured now; the ChatStateCondition below
                    // holds both with kind 1.
                    final String conversationKey = outer.currentUserId();
                    final String chatId = outer.currentConversationId();
                    final ChatArchivePanel previous = outer.archivePanel;
                    // Closing the previous panel first leaves a single archive panel referenced by
                    // the activity's field.
                    if (previous != null) {
                        previous.close();
                    }
                    final ChatArchivePanel panel = new ChatArchivePanel(
                            outer,
                            outer.api,
                            false,
                            new ChatStateCondition(outer, 1, conversationKey, chatId),
                            new NativeChatConsumer(outer, 7),
                            new NativeChatConsumer(outer, 8)
                    );
                    outer.archivePanel = panel;
                    // The conversation and the "file" filter are set before renderTypeFilters and
                    // show so the first render uses them; the title reads "file helper".
                    panel.conversationId = chatId;
                    panel.typeFilter = "file";
                    panel.titleView.setText("文件助手");
                    panel.renderTypeFilters();
                    panel.show();
                    return;
                }
            case 5:
                {
                    activity.refreshMe();
                    return;
                }
            case 6:
                {
                    activity.loadMessages(false);
                    return;
                }
            case 7:
                {
                    final MomentsView self = activity.momentsView;
                    // Without a moments view there is nothing to build the editor on.
                    if (self == null) return;
                    final Context context = self.activity;
                    // An already open editor is left as it is
                    if (self.editDialog != null && self.editDialog.isShowing()) return;
                    // Resets per-post state so each new editor starts empty; cursor gets a fresh
                    // random UUID string each time.
                    self.selectedImages.clear();
                    self.uploading = false;
                    self.publishing = false;
                    self.loaded = false;
                    self.paused = false;
                    self.cursor = UUID.randomUUID().toString();
                    final LinearLayout panel = self.createColumn();
                    panel.setPadding(self.dp(18), self.dp(14), self.dp(18), self.dp(16));
                    panel.setBackground(self.createRoundedBackground(Color.WHITE, 22));
                    final LinearLayout title = new LinearLayout(context);
                    title.setGravity(Gravity.CENTER_VERTICAL);
                    final TextView heading = self.createText(22, -15324367, "发朋友圈");
                    heading.setTypeface(null, Typeface.BOLD);
                    title.addView(heading, new LinearLayout.LayoutParams(0, self.dp(42), 1));
                    final TextView close = self.createText(28, -8484453, "×");
                    close.setGravity(Gravity.CENTER);
                    close.setContentDescription("关闭发布动态");
                    title.addView(close, new LinearLayout.LayoutParams(self.dp(40), self.dp(42)));
                    panel.addView(title);

                    self.bodyInput = new EditText(context);
                    final EditText message = self.bodyInput;
                    message.setHint("记录生活，分享此刻…");
                    message.setTextSize(16);
                    message.setGravity(Gravity.TOP);
                    message.setPadding(self.dp(14), self.dp(14), self.dp(14), self.dp(14));
                    message.setBackground(self.createRoundedBackground(-591883, 12));
                    // Body text is capped at 2000 chars; the location field below is capped at 80.
                    message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, self.dp(130));
                    final LinearLayout.LayoutParams params = layoutParams;
                    layoutParams.topMargin = self.dp(12);
                    params.bottomMargin = self.dp(12);
                    panel.addView(self.bodyInput, params);

                    self.imageGrid = self.createColumn();
                    panel.addView(self.imageGrid);
                    final LinearLayout photoPicker = new LinearLayout(context);
                    photoPicker.setGravity(Gravity.CENTER_VERTICAL);
                    self.addPhotoButton = self.createText(15, -16754871, "添加照片");
                    self.addPhotoButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    self.addPhotoButton.setPadding(0, 0, 0, self.dp(12));
                    final GradientDrawable addVisual = self.createRoundedBackground(-525578, 10);
                    // Dashed 1dp border: 4dp dashes with 3dp gaps.
                    addVisual.setStroke(self.dp(1), -5846607, self.dp(4), self.dp(3));
                    final FrameLayout addPhotoSlot = new FrameLayout(context);
                    addPhotoSlot.setBackground(addVisual);
                    final IconView2 addPhotoIcon = new IconView2(context, "photo", -16754871);
                    final FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(self.dp(30), self.dp(30), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    iconParams.topMargin = self.dp(15);
                    addPhotoSlot.addView(addPhotoIcon, iconParams);
                    addPhotoSlot.addView(self.addPhotoButton, new FrameLayout.LayoutParams(-1, -1));
                    photoPicker.addView(addPhotoSlot, new LinearLayout.LayoutParams(self.dp(90), self.dp(88)));
                    self.statusText = self.createText(13, -8484453, "正在读取照片限制…");
                    self.statusText.setPadding(self.dp(14), 0, 0, 0);
                    photoPicker.addView(self.statusText, new LinearLayout.LayoutParams(0, -2, 1));
                    final LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(-1, -2);
                    final LinearLayout.LayoutParams layoutParams2 = pickerParams;
                    pickerParams.bottomMargin = self.dp(16);
                    panel.addView(photoPicker, layoutParams2);
                    // MomentsClickListener kind 0 is bound to the add-photo button; kinds 1, 2 and
                    // 3 go to close, cancel and publish further down.
                    self.addPhotoButton.setOnClickListener(new MomentsClickListener(self, 0));

                    self.titleInput = new EditText(context);
                    self.titleInput.setSingleLine(true);
                    self.titleInput.setHint("输入位置名称，不填则不显示");
                    self.titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                    self.emptyText = self.createText(14, -8484453, "不显示");

                    self.addDivider(panel);
                    // The location row starts as "not shown"; DialogRunnable kind 0 handles its
                    // tap and kind 1 the visibility row.
                    self.addMenuRow(panel, "所在位置", "location", self.emptyText, new DialogRunnable(self, 0));
                    final String[] options = {"全部好友", "仅自己"};
                    self.visibilitySpinner = new Spinner(context);
                    // Visibility choices are "all friends" and "only me"; the row label starts on
                    // the first.
                    self.visibilitySpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, options));
                    self.loadingText = self.createText(14, -8484453, "全部好友");
                    self.addDivider(panel);
                    self.addMenuRow(panel, "谁可以看", "group", self.loadingText, new DialogRunnable(self, 1));
                    self.counterText = self.createText(12, -8484453, "仅向符合可见权限的双方好友展示。");
                    self.counterText.setPadding(0, 0, 0, self.dp(18));
                    panel.addView(self.counterText);

                    final LinearLayout actions = new LinearLayout(context);
                    final TextView cancelButton = self.createText(16, -15324367, "取消");
                    cancelButton.setGravity(Gravity.CENTER);
                    final GradientDrawable cancelVisual = self.createRoundedBackground(Color.WHITE, 10);
                    cancelVisual.setStroke(self.dp(1), -3551541);
                    cancelButton.setBackground(cancelVisual);
                    actions.addView(cancelButton, new LinearLayout.LayoutParams(0, self.dp(46), 1));
                    self.publishButton = self.createText(16, Color.WHITE, "发布");
                    self.publishButton.setGravity(Gravity.CENTER);
                    final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, self.dp(46), 1);
                    final LinearLayout.LayoutParams barParams = actionParams;
                    actionParams.leftMargin = self.dp(12);
                    actions.addView(self.publishButton, barParams);
                    panel.addView(actions);

                    final ScrollView scrollView = new ScrollView(context);
                    scrollView.setFillViewport(true);
                    scrollView.addView(panel);
                    // The dialog is stored on the view, which is what the isShowing check near the
                    // top reads to block a second editor.
                    self.editDialog = new AlertDialog.Builder(context).setView(scrollView).create();
                    self.trackDialog(self.editDialog);
                    // Outside taps do not cancel it; key events go to BackKeyListener.
                    self.editDialog.setCanceledOnTouchOutside(false);
                    self.editDialog.setOnKeyListener(new BackKeyListener(self));
                    close.setOnClickListener(new MomentsClickListener(self, 1));
                    cancelButton.setOnClickListener(new MomentsClickListener(self, 2));
                    self.publishButton.setOnClickListener(new MomentsClickListener(self, 3));
                    if (self.editDialog.getWindow() != null) {
                        self.editDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        self.editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        // Width is the smaller of 380dp and screen width minus 32dp, so a
                        // 360dp-wide screen gets 328dp; height likewise caps at 580dp or screen
                        // height minus 80dp.
                        self.editDialog.getWindow().setLayout(
                                Math.min(
                                        self.dp(380),
                                        context.getResources().getDisplayMetrics().widthPixels - self.dp(32)
                                ),
                                Math.min(
                                        self.dp(580),
                                        context.getResources().getDisplayMetrics().heightPixels - self.dp(80)
                                )
                        );
                    }
                    // The body watcher (kind 12) is attached once the field exists, then updateUi
                    // runs once to set the initial state.
                    self.bodyInput.addTextChangedListener(new ChangeWatcher(12, self));
                    self.updateUi();
                    {
                        final AlertDialog dialogRef = self.editDialog;
                        // PublishCallback kind 0 is given the dialog captured here, so the
                        // response is tied to this editor even if editDialog is later replaced.
                        self.api.get("/chat/moments-config", new PublishCallback(self, dialogRef, 0));
                    }
                    return;
                }
            case 8:
                {
                    activity.showLoginDialog();
                    return;
                }
            case 9:
                {
                    activity.showAddMenu();
                    return;
                }
            case 10:
                {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
            case 11:
                {
                    activity.togglePanel(false);
                    return;
                }
            case 12:
                {
                    // Sending needs both an input field and an open conversation; otherwise the
                    // tap does nothing.
                    if (activity.inputField == null || activity.currentConversation == null) return;

                    long pendingCount = activity.messages.stream()
                            .filter(new LocalStatusFilter())
                            .count();
                    // Sending is blocked once 20 or more messages pass LocalStatusFilter: 19 lets
                    // the send through, 20 shows the retry-first toast.
                    if (pendingCount >= 20L) {
                        activity.toast("请先重试未发送的消息");
                    } else {
                        final String text = ChatUtils.textOf(activity.inputField);
                        // Empty text sends nothing and leaves the input, draft and reply state
                        // unchanged.
                        if (!text.isEmpty()) {
                            // The field is cleared before saveDraft, so the saved draft reflects
                            // the emptied input.
                            activity.inputField.setText("");
                            activity.saveDraft();
                            // The reply target is read before it is nulled, then passed to
                            // sendMessage.
                            final JSONObject replyTarget = activity.replyTarget;
                            activity.replyTarget = null;
                            if (activity.replyPreview != null) {
                                // 8 is View.GONE.
                                activity.replyPreview.setVisibility(8);
                            }
                            activity.sendMessage(activity.currentConversationId(), text, null, replyTarget);
                        }
                    }
                    return;
                }
            case 13:
                {
                    activity.showChatMenu();
                    return;
                }
            case 14:
                {
                    activity.loadMessages(true);
                    return;
                }
            case 15:
                {
                    activity.scrollToLatest(true);
                    return;
                }
            case 16:
                {
                    activity.replyTarget = null;
                    activity.replyPreview.setVisibility(8);
                    return;
                }
            default:
                {
                    // The flag and set are cleared before updateSelectionUi so it redraws from the
                    // emptied state.
                    activity.selectionMode = false;
                    activity.selectedIds.clear();
                    activity.updateSelectionUi();
                    return;
                }
        }
    }
}

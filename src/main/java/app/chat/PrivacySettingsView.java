/*
 * Builds and runs a privacy settings screen. It has a header with a back control, then a scrolling
 * column of white cards holding display-only toggle rows, two live switches for phone search and
 * phone display, action rows, permission rows and hints. The constructor lays out the frame, fills
 * the content with populate and then requests two settings through the ApiClient. populate clears
 * and rebuilds everything, so it can run again. Every dialog or sub page passes canShowDialogs and
 * is recorded in dialogs or subPages, so close can tear them all down once.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

public final class PrivacySettingsView implements AutoCloseable {
    public final Activity activity;
    public LoadingDialog dialog;
    public final ApiClient router;
    public final FlagSupplier session;
    public final Consumer resultCallback;
    public final LinearLayout rootLayout;
    public final LinearLayout contentLayout;
    /**
     * Set once by close. After that, canShowDialogs refuses, so nothing new opens on a closed
     * screen.
     */
    public boolean closed;
    /**
     * When true, populate builds both phone switches disabled, even if their values are known.
     */
    public boolean locked;
    /**
     * Stays null until a value is set. populate shows a null value as an unchecked, disabled
     * switch, and the same holds for findByPhone.
     */
    public Boolean showPhoneToFriends;
    public Boolean findByPhone;
    /**
     * Holds the open AlertDialogs, so close can dismiss whatever is still showing.
     */
    public final ArrayList dialogs = new ArrayList();
    public final ArrayList subPages = new ArrayList();

    public PrivacySettingsView(NativeChatActivity activity, ApiClient router, FlagSupplier session, Consumer resultCallback) {
        this.activity = activity;
        this.router = router;
        this.session = session;
        this.resultCallback = resultCallback;
        LinearLayout linearLayout = new LinearLayout(activity);
        // Orientation 1 is vertical, so the header sits above the scroll area. Gravity 16 on the
        // header centres its children vertically.
        linearLayout.setOrientation(1);
        this.rootLayout = linearLayout;
        linearLayout.setBackgroundColor(-459526);
        LinearLayout linearLayout2 = new LinearLayout(activity);
        linearLayout2.setGravity(16);
        TextView textView = createTextView(32, -15653317, "‹");
        textView.setGravity(17);
        textView.setContentDescription("返回");
        textView.setOnClickListener(new ActionClickListener3(13, this));
        // The back control and the empty 60 dp view at the far end have equal widths, so the
        // weighted title between them stays centred.
        linearLayout2.addView(textView, new LinearLayout.LayoutParams(dp(60), dp(52)));
        TextView textView2 = createTextView(18, -15653317, "隐私与权限");
        textView2.setGravity(17);
        // Style 1 is bold.
        textView2.setTypeface(null, 1);
        linearLayout2.addView(textView2, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        linearLayout2.addView(new View(activity), new LinearLayout.LayoutParams(dp(60), 1));
        linearLayout.addView(linearLayout2);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout3 = new LinearLayout(activity);
        linearLayout3.setOrientation(1);
        this.contentLayout = linearLayout3;
        linearLayout3.setPadding(dp(16), dp(16), dp(16), dp(24));
        scrollView.addView(linearLayout3);
        // A height of 0 with weight 1 lets the scroll area take all the height left under the 52
        // dp header.
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The content is built before the requests go out, while findByPhone and
        // showPhoneToFriends are still null, so both phone switches start disabled.
        populate();
        // Both requests use the same callback class, told apart by the tags 0 and 1, and both also
        // receive resultCallback.
        router.get("/chat/phone-discovery", new PrivacySettingLoadCallback(this, resultCallback, 0));
        router.get("/chat/phone-privacy", new PrivacySettingLoadCallback(this, resultCallback, 1));
    }

    /**
     * Appends a rounded white card to the content column with a 10 dp gap below it, and returns
     * the card so rows can be added to it. The values -1 and -2 are match_parent width and
     * wrap_content height.
     */
    public final LinearLayout addCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(-1);
        gradient.setCornerRadius(dp(16));
        card.setBackground(gradient);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        contentLayout.addView(card, params);
        return card;
    }

    /**
     * Opens the block list page with isBlock passed through, and tracks it in subPages so close
     * also closes it. It does nothing when canShowDialogs is false.
     */
    public final void openSubPage(boolean isBlock) {
        if (canShowDialogs()) {
            BlockListPage page = new BlockListPage(activity, router, isBlock, new FlagSupplier(5, this), new ClassInitTask(9), resultCallback);
            subPages.add(page);
            page.show();
        }
    }

    public final void addDivider(LinearLayout parent) {
        View divider = new View(activity);
        divider.setBackgroundColor(-1511696);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    @Override
    public final void close() {
        // The flag makes close idempotent, so a second call does nothing.
        if (!closed) {
            closed = true;
            Iterator it = subPages.iterator();
            while (it.hasNext()) {
                ((BlockListPage) it.next()).close();
            }
            ArrayList activeDialogs = dialogs;
            // Dismissing over a copy keeps the loop valid even if a dismiss listener changes
            // dialogs while it runs.
            Iterator it2 = new ArrayList(activeDialogs).iterator();
            while (it2.hasNext()) {
                ((Dialog) it2.next()).dismiss();
            }
            // Cleared after the loop, so no dismissed dialog stays referenced.
            activeDialogs.clear();
            LoadingDialog loadingDialog = dialog;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    public final int dp(int value) {
        // Converts dp to pixels with rounding. At density 2.75, dp(16) = round(44.0) = 44 and
        // dp(3) = round(8.25) = 8.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void addActionRow(LinearLayout parent, String label, String currentLabel, Runnable onClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        row.setPadding(0, dp(17), 0, dp(17));
        // Only the four system permission labels get an icon. Any other label gives an empty name,
        // and the row is laid out without one.
        String iconName = label.equals("麦克风") ? "voice" : label.equals("相机") ? "camera" : label.equals("相册") ? "photo" : label.equals("位置信息") ? "location" : "";
        if (!iconName.isEmpty()) {
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            iconParams.rightMargin = dp(16);
            row.addView(new IconView2(activity, iconName, -16221335), iconParams);
        }
        TextView labelView = createTextView(15, -15653317, label);
        ChatUtils.addWeighted(1.0f, 0, -2, row, labelView);
        // An empty currentLabel still shows the trailing arrow, as the block list and privacy
        // policy rows do.
        row.addView(createTextView(13, -8548958, currentLabel.concat("  ›")));
        // The row passes onClick to TaggedClickListener with tag 1.
        row.setOnClickListener(new TaggedClickListener(this, onClick, 1));
        parent.addView(row);
        addDivider(parent);
    }

    public final void addSectionTitle(String title) {
        TextView titleView = createTextView(14, -8548958, title);
        titleView.setPadding(0, dp(18), 0, dp(12));
        contentLayout.addView(titleView);
    }

    public final void showNotice(String message) {
        // All dialogs here follow the same steps: check canShowDialogs, record the dialog in
        // dialogs, attach DismissHandler with tag 9, then show it.
        if (canShowDialogs()) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("隐私说明").setMessage(message).setPositiveButton("知道了", null).create();
            dialogs.add(dialog);
            dialog.setOnDismissListener(new DismissHandler(this, dialog, 9));
            dialog.show();
        }
    }

    public final void addHint(String text) {
        TextView hintView = createTextView(12, -8548958, text);
        hintView.setPadding(dp(10), 0, dp(10), dp(8));
        contentLayout.addView(hintView);
    }

    public final void addPermissionRow(LinearLayout parent, String label, String permission, String description, boolean hasApproximateOption) {
        // checkSelfPermission returns 0, which is PERMISSION_GRANTED, when the permission is held.
        boolean granted = activity.checkSelfPermission(permission) == 0;
        String status = granted ? "已允许" : "未允许";
        // Only a row flagged for it, here location, can show the approximate state, which needs
        // the requested permission denied and coarse location granted. For example, a user who
        // allowed only coarse location sees 仅大致位置 instead of 未允许.
        boolean approximateMode = hasApproximateOption && !granted && activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
        if (approximateMode) {
            status = "仅大致位置";
        }
        // The status text is fixed when the row is built and changes only when populate runs
        // again.
        addActionRow(parent, label, status, new app.media.TaskRunnable(this, label, description, 14));
    }

    public final void showSystemSettingsDialog(String title, String message) {
        if (canShowDialogs()) {
            // The positive button goes to DialogClickListener with tag 11, and the negative button
            // just closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton("系统设置", new DialogClickListener(11, this)).create();
            dialogs.add(dialog);
            dialog.setOnDismissListener(new DismissHandler(this, dialog, 9));
            dialog.show();
        }
    }

    /**
     * Draws a look-alike switch that only displays a state. enabled sets the track colour, the
     * thumb side and the content description, and nothing here changes it after creation.
     */
    public final void addToggleRow(LinearLayout parent, String label, String description, boolean enabled) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        TextView labelView = createTextView(15, -15653317, label);
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        FrameLayout switchTrack = new FrameLayout(activity);
        GradientDrawable trackDrawable = ChatUtils.solidDrawable(enabled ? -16210059 : -3222564);
        trackDrawable.setCornerRadius(dp(16));
        switchTrack.setBackground(trackDrawable);
        View thumb = new View(activity);
        GradientDrawable thumbDrawable = ChatUtils.solidDrawable(-1);
        thumbDrawable.setCornerRadius(dp(13));
        thumb.setBackground(thumbDrawable);
        // Gravity 16 | 5 is centre-vertical plus right for on, and 16 | 3 is centre-vertical plus
        // left for off. The 3 dp side margins keep the 24 dp thumb inside the 46 dp track.
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(dp(24), dp(24), 16 | (enabled ? 5 : 3));
        thumbParams.leftMargin = dp(3);
        thumbParams.rightMargin = dp(3);
        switchTrack.addView(thumb, thumbParams);
        switchTrack.setContentDescription(enabled ? "当前规则已开启" : "当前规则已关闭");
        row.addView(switchTrack, new LinearLayout.LayoutParams(dp(46), dp(30)));
        row.setPadding(0, dp(12), 0, dp(12));
        // Tapping the row hands the description text to TaggedClickListener with tag 2 and does
        // not flip the drawn state.
        row.setOnClickListener(new TaggedClickListener(this, description, 2));
        parent.addView(row);
        addDivider(parent);
    }

    public final void populate() {
        // Removing all views first lets populate run again without duplicating rows.
        contentLayout.removeAllViews();
        addSectionTitle("好友与联系");
        LinearLayout friendsCard = addCard();
        addToggleRow(friendsCard, "加我为好友时需要验证", "当前版本统一要求好友确认，无法关闭。未经你同意不会建立好友关系。", true);
        addToggleRow(friendsCard, "允许通过期聊号找到我", "当前支持通过期聊号搜索。此版本尚不支持关闭搜索；已拉黑用户受黑名单规则限制。", true);
        Switch phoneSearchSwitch = new Switch(activity);
        phoneSearchSwitch.setText("允许通过手机号找到我");
        phoneSearchSwitch.setTextSize(15.0f);
        phoneSearchSwitch.setTextColor(-15653317);
        phoneSearchSwitch.setPadding(0, dp(15), 0, dp(15));
        // Boolean.TRUE.equals treats null as unchecked, and a null value also disables the switch,
        // so the user cannot toggle a setting before it is known.
        phoneSearchSwitch.setChecked(Boolean.TRUE.equals(findByPhone));
        phoneSearchSwitch.setEnabled(findByPhone != null && !locked);
        // PrivacySwitchListener tag 0 is used for the search switch and tag 1 for the display
        // switch.
        phoneSearchSwitch.setOnCheckedChangeListener(new PrivacySwitchListener(this, phoneSearchSwitch, 0));
        friendsCard.addView(phoneSearchSwitch);
        addDivider(friendsCard);
        Switch phoneDisplaySwitch = new Switch(activity);
        phoneDisplaySwitch.setText("向好友展示手机号");
        phoneDisplaySwitch.setTextSize(15.0f);
        phoneDisplaySwitch.setTextColor(-15653317);
        phoneDisplaySwitch.setPadding(0, dp(15), 0, dp(15));
        phoneDisplaySwitch.setChecked(Boolean.TRUE.equals(showPhoneToFriends));
        phoneDisplaySwitch.setEnabled(showPhoneToFriends != null && !locked);
        phoneDisplaySwitch.setOnCheckedChangeListener(new PrivacySwitchListener(this, phoneDisplaySwitch, 1));
        friendsCard.addView(phoneDisplaySwitch);
        addDivider(friendsCard);
        // PrivacyTask tags 0 to 4 pick the action for each tappable row, in the order the rows
        // appear.
        addActionRow(friendsCard, "黑名单", "", new PrivacyTask(this, 0));
        addHint("手机号搜索仅匹配已验证的完整号码，不展示手机号；可关闭搜索。手机号展示默认关闭，开启后仅双方好友可见。其余规则可点击对应项目查看说明。");
        addSectionTitle("朋友圈权限");
        LinearLayout momentsCard = addCard();
        addActionRow(momentsCard, "默认可见范围", "发布时设置", new PrivacyTask(this, 1));
        addActionRow(momentsCard, "仅聊天的好友", "", new PrivacyTask(this, 2));
        addToggleRow(momentsCard, "允许陌生人查看朋友圈", "当前仅向满足可见范围的双向好友展示动态，不支持陌生人浏览。", false);
        addHint("具体动态仍以发布时选择的可见范围为准。");
        addSectionTitle("系统权限");
        LinearLayout permissionsCard = addCard();
        addPermissionRow(permissionsCard, "麦克风", "android.permission.RECORD_AUDIO", "用于你主动录制语音消息。", false);
        addPermissionRow(permissionsCard, "相机", "android.permission.CAMERA", "用于你主动拍摄照片、视频或扫描二维码。", false);
        // The photo row has no runtime permission check and always reads 系统选择器.
        addActionRow(permissionsCard, "相册", "系统选择器", new PrivacyTask(this, 3));
        addPermissionRow(permissionsCard, "位置信息", "android.permission.ACCESS_FINE_LOCATION", "仅在你主动发送当前位置时获取一次设备位置，确认后才发送；不会在后台持续追踪。拒绝定位不影响其他聊天功能。", true);
        addHint("点击权限项，可查看用途并前往系统设置。");
        LinearLayout footerCard = addCard();
        addActionRow(footerCard, "隐私政策", "", new PrivacyTask(this, 4));
    }

    public final TextView createTextView(int size, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final boolean canShowDialogs() {
        // Besides this view's closed flag and the activity finishing, the FlagSupplier's target,
        // cast to ProfileView, must report canShow. The cast throws if the target is any other
        // type.
        return !closed && !activity.isFinishing() && ((ProfileView) session.target).canShow();
    }
}

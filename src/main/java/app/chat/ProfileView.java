/*
 * Builds and runs the signed-in user's profile screen: a scrolling column with a gradient header
 * card (avatar, name, handle), a membership and check-in section, and three menu cards whose rows
 * open secondary screens or dialogs. The constructor stores the collaborators and calls
 * buildContent, which can run again later to rebuild everything from profileData. The sheet,
 * trade-record, device and help screens each live in one field, so opening one again first closes
 * the old instance, while plain AlertDialogs go through showDialog and are tracked in openDialogs.
 * canShow gates every show, and close sets the closed flag and shuts down every tracked screen and
 * dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ProfileView extends ScrollView implements AutoCloseable
{
    public final NativeChatActivity activity;

    public final ApiClient session;

    public final ImageLoader avatarLoader;

    public final BooleanSupplier isForeground;

    public final Consumer onTradeClick;

    public final Consumer onSettingsClick;

    public final Consumer onDeviceClick;

    public final Consumer onError;

    public final Runnable onUpdate;

    public final Runnable onSuccess;

    public final LinearLayout content;

    /**
     * Read by buildContent and showHandleQr each time they run, so a new value appears on screen
     * only after the next buildContent call.
     */
    public JSONObject profileData;

    /**
     * Set only by close and never reset, so once closed, canShow stays false and nothing else is
     * shown from this view.
     */
    public boolean closed;

    /**
     * Each of these holds the current instance of one secondary screen, or null if it was never
     * opened; close shuts down whichever are set.
     */
    public ChatArchivePanel tradeRecordDialog;

    public ProfilePage settingsSheet;

    public DeviceListPanel panelDialog;

    public PrivacySettingsView taskHolder;

    public SettingsPage resourceHolder;

    public HelpScreen profileDialog;

    /**
     * Kept across buildContent calls and recreated only when the profile id changes, so its loaded
     * status survives a rebuild.
     */
    public CheckinView membershipView;

    /**
     * Recreated on every buildContent, which first dismisses the previous card's dialog.
     */
    public MembershipView membershipCard;

    public static final int DEFAULT_MODE = 0;

    public Runnable headerAction = () ->
    {
    };

    public Runnable footerAction = () ->
    {
    };

    /**
     * AlertDialogs shown through showDialog; each removes itself when dismissed, and close
     * dismisses whatever is still here.
     */
    public final ArrayList openDialogs = new ArrayList<>();

    /**
     * Profile id that the current membershipView was created for; it is empty until the first
     * buildContent call.
     */
    public String lastHandleId = "";

    /**
     * Starts as a no-op and is passed to every ProfilePage that showSheet creates.
     */
    public Consumer messageHandler = e ->
    {
    };

    public ProfileView(
            NativeChatActivity activity,
            ApiClient session,
            ImageLoader avatarLoader,
            JSONObject profile,
            BooleanSupplier isForeground,
            Consumer onTradeClick,
            Consumer onSettingsClick,
            Consumer onDeviceClick,
            Consumer onError,
            Runnable onUpdate,
            Runnable onSuccess
    )
    {
        super(activity);
        this.activity = activity;
        this.session = session;
        this.avatarLoader = avatarLoader;
        profileData = profile;
        this.isForeground = isForeground;
        this.onTradeClick = onTradeClick;
        this.onSettingsClick = onSettingsClick;
        this.onDeviceClick = onDeviceClick;
        this.onError = onError;
        this.onUpdate = onUpdate;
        this.onSuccess = onSuccess;
        // Lets the trailing weighted spacer in buildContent stretch the column to full screen
        // height when the cards are shorter than the screen.
        setFillViewport(true);
        setBackgroundColor(-591370);
        content = newColumn();
        content.setPadding(dp(16), dp(16), dp(16), dp(10));
        addView(content, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // Runs last because it reads profileData, avatarLoader and session and fills content, all
        // of which are assigned above.
        buildContent();
    }

    /**
     * Checks the user agent in a fixed order and returns on the first match. An iPhone user agent
     * also contains "Mac OS X", but the iPhone test comes first, so it gets the iPhone / iPad
     * label. An empty user agent matches nothing and gets the final generic label.
     */
    public static String deviceLabel(JSONObject device)
    {
        String userAgent = ApiClient.optStringOrEmpty("userAgent", device);
        if (userAgent.contains("Android"))
        {
            return "Android 设备";
        }
        if (userAgent.contains("iPhone") || userAgent.contains("iPad"))
        {
            return "iPhone / iPad";
        }
        if (userAgent.contains("Windows"))
        {
            return "Windows 电脑";
        }
        if (userAgent.contains("Mac"))
        {
            return "Mac 电脑";
        }
        return "其他登录设备";
    }

    public final void showSheet(boolean creatorMode)
    {
        if (settingsSheet != null)
        {
            settingsSheet.close();
        }
        ProfilePage sheet = new ProfilePage(
                activity,
                session,
                new FlagSupplier(3, this),
                creatorMode,
                new ProfileActionHandler(this, 2),
                messageHandler,
                new ActionRunnable(this, 8),
                new ActionRunnable(this, creatorMode ? 10 : 9)
        );
        settingsSheet = sheet;
        // An inactive sheet is still stored in settingsSheet, so close reaches it, but no dialog
        // is created for it.
        if (!sheet.isActive())
        {
            return;
        }
        Activity sheetActivity = sheet.activity;
        Dialog dialog = sheet.dialog = new Dialog(sheetActivity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = sheet.root;
        dialog.setContentView(root);
        // Dismissing the dialog any way, by back press or by code, also closes the sheet object.
        sheet.dialog.setOnDismissListener(dismissed -> sheet.close());
        sheet.dialog.show();
        Window window = sheet.dialog.getWindow();
        if (window != null)
        {
            window.setLayout(-1, -1);
            // The sheet draws edge to edge behind the system bars, unlike the help screen, which
            // keeps decor fitting on; the root view gets its own insets listener next.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            androidx.camera.lifecycle.f_2 insetsListener = new androidx.camera.lifecycle.f_2(6);
            ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
            window.setStatusBarColor(-525577);
            window.setNavigationBarColor(-525577);
            // Light bars mean dark icons, which suit the light bar colors set above.
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        // Loads data only after the dialog is showing, so the results fill a visible view.
        sheet.reload();
    }

    /**
     * Passes canShow as a method reference, so the panel can check visibility again whenever it
     * needs to, not just once at creation.
     */
    public final void showTradeRecords(boolean creatorMode)
    {
        if (tradeRecordDialog != null)
        {
            tradeRecordDialog.close();
        }
        tradeRecordDialog = new ChatArchivePanel(
                activity,
                session,
                creatorMode,
                this::canShow,
                onTradeClick,
                onError
        );
        tradeRecordDialog.show();
    }

    /**
     * Gives the card a white rounded background and a 12dp gap below, then appends it to content,
     * so the order of calls sets the order on screen.
     */
    public final void addCard(LinearLayout card)
    {
        GradientDrawable cardBackground = ChatUtils.solidDrawable(-1);
        cardBackground.setCornerRadius(dp(16));
        card.setBackground(cardBackground);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = dp(12);
        content.addView(card, layoutParams);
    }

    @Override
    public final void close()
    {
        // Set first so that any canShow check made during the teardown below, such as the
        // membership view's supplier, already sees false.
        closed = true;
        if (membershipCard != null && membershipCard.dialog != null)
        {
            membershipCard.dialog.dismiss();
        }
        if (tradeRecordDialog != null)
        {
            tradeRecordDialog.close();
        }
        if (settingsSheet != null)
        {
            settingsSheet.close();
        }
        if (panelDialog != null)
        {
            panelDialog.close();
        }
        if (taskHolder != null)
        {
            taskHolder.close();
        }
        if (resourceHolder != null)
        {
            resourceHolder.close();
        }
        if (profileDialog != null)
        {
            profileDialog.close();
        }
        // Iterates a copy because each dismissal fires the showDialog listener that removes that
        // dialog from openDialogs; the clear afterward empties the list no matter when those
        // listeners run.
        ArrayList copy = new ArrayList<>(openDialogs);
        Iterator iterator = copy.iterator();
        while (iterator.hasNext())
        {
            ((AlertDialog) iterator.next()).dismiss();
        }
        openDialogs.clear();
    }

    public final LinearLayout newColumn()
    {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    public final void showPanelDialog()
    {
        if (panelDialog != null)
        {
            panelDialog.close();
        }
        DeviceListPanel panel = new DeviceListPanel(activity, session, new FlagSupplier(3, this), onError);
        panelDialog = panel;
        // As in showSheet, a panel that cannot show stays stored so close still reaches it.
        if (!panel.canShow())
        {
            return;
        }
        Activity panelActivity = panel.activity;
        (panel.dialog = new Dialog(panelActivity, android.R.style.Theme_Material_Light_NoActionBar))
                .setContentView(panel.content);
        panel.dialog.setOnDismissListener(dismissed -> panel.close());
        panel.dialog.show();
        Window window = panel.dialog.getWindow();
        if (window != null)
        {
            window.setLayout(-1, -1);
            window.setStatusBarColor(-459526);
            window.setNavigationBarColor(-459526);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        // Fetches the session list after the dialog is visible; this window keeps the default
        // decor fitting.
        panel.refreshSessions();
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.625, dp(16) gives 42.0,
     * which rounds to 42, and at density 0.75, dp(1) gives 0.75, which rounds to 1.
     */
    public final int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void addMenuItem(
            LinearLayout parent,
            String icon,
            String title,
            String value,
            Runnable action,
            boolean withDivider
    )
    {
        // The divider sits above the row and is inset 16dp on each side; the first row of each
        // card passes false so the card starts without a line.
        if (withDivider)
        {
            View divider = new View(activity);
            divider.setBackgroundColor(-1446416);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
            dividerParams.setMargins(dp(16), 0, dp(16), 0);
            parent.addView(divider, dividerParams);
        }
        LinearLayout row = new LinearLayout(activity);
        // Gravity 16 is Gravity.CENTER_VERTICAL, which lines up the icon, the labels and the
        // chevron vertically.
        row.setGravity(16);
        row.setPadding(dp(18), dp(12), dp(12), dp(12));
        row.setMinimumHeight(dp(58));
        IconView2 iconView = new IconView2(activity, icon, -16754871);
        row.addView(iconView, new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout labelColumn = newColumn();
        labelColumn.addView(newText(15, -15455696, title));
        // An empty value leaves only the title line, as most rows built in buildContent do.
        if (!value.isEmpty())
        {
            TextView detail = newText(12, -8550247, value);
            detail.setPadding(0, dp(5), 0, 0);
            labelColumn.addView(detail);
        }
        // Zero width with weight 1 makes the label column take all the width left between the icon
        // and the chevron.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        labelParams.leftMargin = dp(16);
        row.addView(labelColumn, labelParams);
        row.addView(newText(25, -8550247, "›"));
        row.setOnClickListener(e -> action.run());
        // Uses the title as the accessibility label and makes the row focusable for keyboard and
        // accessibility navigation.
        row.setContentDescription(title);
        row.setFocusable(true);
        parent.addView(row);
    }

    public final void showError(Exception exception)
    {
        // Reports the exception to the callback before showing the toast; a null message falls
        // back to a generic retry text.
        onError.accept(exception);
        String message = exception.getMessage() == null ? "操作失败，请重试" : exception.getMessage();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public final void showProfileDialog()
    {
        // Checks canShow here and again after the screen is built, because construction can take
        // time and the state can change in between.
        if (!canShow())
        {
            return;
        }
        if (profileDialog != null)
        {
            profileDialog.close();
        }
        HelpScreen screen = new HelpScreen(
                activity,
                new FlagSupplier(3, this),
                new ActionRunnable(this, 6),
                new ActionRunnable(this, 7)
        );
        profileDialog = screen;
        if (!screen.closed && canShow())
        {
            Activity screenActivity = screen.activity;
            (screen.dialog = new Dialog(screenActivity, android.R.style.Theme_Material_Light_NoActionBar))
                    .setContentView(screen.root);
            screen.dialog.setOnDismissListener(dismissed -> screen.close());
            screen.dialog.show();
            Window window = screen.dialog.getWindow();
            if (window != null)
            {
                window.setLayout(-1, -1);
                // Keeps decor fitting on, so this screen sits between the system bars rather than
                // behind them as the sheet does.
                WindowCompat.setDecorFitsSystemWindows(window, true);
                window.setStatusBarColor(-919567);
                window.setNavigationBarColor(-919567);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
            }
        }
    }

    public final void showHandleQr()
    {
        String handle = ApiClient.optStringOrEmpty("handle", profileData);
        // An empty handle means the profile is not loaded yet, so a notice dialog is shown instead
        // of a code.
        if (handle.isEmpty())
        {
            showDialog(new AlertDialog.Builder(activity)
                    .setTitle("我的期聊号")
                    .setMessage("资料尚未加载，请稍后重试。")
                    .setPositiveButton("知道了", null)
                    .create());
            return;
        }
        try
        {
            // Any encoding or bitmap failure lands in the catch below and is reported through
            // showError.
            BitMatrix matrix = new QRCodeWriter().encode(handle, BarcodeFormat.QR_CODE, 320, 320);
            // Paint the code matrix into a 320x320 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 320; y++)
            {
                for (int x = 0; x < 320; x++)
                {
                    // Set matrix cells become the dark color and clear cells become white, which
                    // adds up to 102,400 setPixel calls for 320 by 320.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? -16754871 : -1);
                }
            }
            LinearLayout body = newColumn();
            body.setPadding(dp(20), dp(10), dp(20), 0);
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(bitmap);
            // The 320px bitmap is shown full width at 240dp tall, so the ImageView scales it to
            // the screen density.
            body.addView(imageView, new LinearLayout.LayoutParams(-1, dp(240)));
            TextView hint = newText(14, -8550247, handle + "\n扫码后复制期聊号，在添加好友中搜索。");
            hint.setGravity(17);
            body.addView(hint);
            showDialog(new AlertDialog.Builder(activity)
                    .setTitle("我的期聊号")
                    .setView(body)
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("复制期聊号", new DialogChoiceListener(this, handle, 10))
                    .create());
        }
        catch (Exception exception)
        {
            showError(exception);
        }
    }

    public final void buildContent()
    {
        // Clearing all views first lets buildContent run again; it also detaches the reused
        // membershipView, which addView would otherwise reject because it still has a parent.
        content.removeAllViews();
        if (membershipCard != null && membershipCard.dialog != null)
        {
            membershipCard.dialog.dismiss();
        }
        GradientDrawable profileBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-16366535, -15703218, -591626}
        );
        profileBackground.setCornerRadius(dp(16));
        LinearLayout profileCard = newColumn();
        profileCard.setBackground(profileBackground);
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setGravity(16);
        headerRow.setPadding(dp(12), dp(14), dp(12), dp(14));
        ImageView avatarView = new CircleImageView(activity, false);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String profileAvatar = ApiClient.optStringOrEmpty("image", profileData);
        String profileId = profileData.optString("id");
        avatarLoader.loadPortrait(avatarView, profileAvatar, profileId);
        headerRow.addView(avatarView, new LinearLayout.LayoutParams(dp(78), dp(78)));
        LinearLayout profileInfo = newColumn();
        TextView nameView = newText(22, -1, profileData.optString("name"));
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        profileInfo.addView(nameView);
        TextView handleView = newText(13, -2889505, "期聊号：" + ApiClient.optStringOrEmpty("handle", profileData));
        // The supplier reads profileData when the long press happens, so it copies the current
        // handle rather than the one from build time.
        ChatUtils.setLongClickCopy(handleView, () -> ApiClient.optStringOrEmpty("handle", profileData));
        handleView.setOnClickListener(e -> showHandleQr());
        handleView.setPadding(0, dp(5), 0, 0);
        handleView.setMaxLines(1);
        handleView.setEllipsize(TextUtils.TruncateAt.END);
        profileInfo.addView(handleView);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        infoParams.leftMargin = dp(12);
        headerRow.addView(profileInfo, infoParams);
        FrameLayout qrButton = new FrameLayout(activity);
        IconView2 qrIcon = new IconView2(activity, "qr", -1);
        qrButton.addView(qrIcon, new android.widget.FrameLayout.LayoutParams(dp(24), dp(24), 17));
        qrButton.setContentDescription("我的期聊号二维码");
        // The QR button handles its own tap, so tapping it opens the code instead of the header's
        // edit sheet.
        qrButton.setOnClickListener(e -> showHandleQr());
        headerRow.addView(qrButton, new LinearLayout.LayoutParams(dp(38), dp(48)));
        headerRow.addView(newText(25, -1, "›"));
        headerRow.setContentDescription("编辑个人资料");
        headerRow.setOnClickListener(e -> showSheet(false));
        profileCard.addView(headerRow);
        // Worked example: on the first call lastHandleId is empty and the id is "42", so a view is
        // created and lastHandleId becomes "42". Later calls with "42" reuse it. If the id becomes
        // "43", a new view is created, and the old view's supplier compares its captured "42" with
        // "43" and returns false.
        boolean shouldRefreshMembership = membershipView == null
                || !lastHandleId.equals(profileData.optString("id"));
        if (shouldRefreshMembership)
        {
            String membershipId = lastHandleId = profileData.optString("id");
            membershipView = new CheckinView(
                    activity,
                    session,
                    () -> canShow() && membershipId.equals(lastHandleId),
                    true
            );
        }
        membershipCard = new MembershipView(activity, new DeferredAction(membershipView, 0));
        // Each new card is wired to the reused view and given its current membership data right
        // away, or null if the status has not loaded yet, so it does not wait for the next update.
        membershipView.membershipListener = new DispatchConsumer(1, membershipCard);
        membershipView.membershipListener.accept(membershipView.status == null
                ? null
                : membershipView.status.optJSONObject("membership"));
        profileCard.addView(membershipCard, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams profileCardParams = new LinearLayout.LayoutParams(-1, -2);
        profileCardParams.bottomMargin = dp(12);
        content.addView(profileCard, profileCardParams);
        LinearLayout.LayoutParams membershipParams = new LinearLayout.LayoutParams(-1, -2);
        membershipParams.bottomMargin = dp(12);
        content.addView(membershipView, membershipParams);
        LinearLayout tradeMenu = newColumn();
        addMenuItem(tradeMenu, "tradeWithdraw", "提现记录", "", new ActionRunnable(this, 3), false);
        addMenuItem(tradeMenu, "marketRising", "交易记录", "", new ActionRunnable(this, 4), true);
        addMenuItem(tradeMenu, "tradeDeposit", "充值记录", "", new ActionRunnable(this, 5), true);
        addCard(tradeMenu);
        LinearLayout deviceMenu = newColumn();
        addMenuItem(deviceMenu, "devices", "我的设备", "管理登录设备", this::showPanelDialog, false);
        addMenuItem(deviceMenu, "momentsAlbum", "朋友圈", "", new ActionRunnable(this, 0), true);
        addCard(deviceMenu);
        LinearLayout settingsMenu = newColumn();
        addMenuItem(settingsMenu, "settings", "设置", "", new ActionRunnable(this, 1), false);
        addMenuItem(settingsMenu, "help", "帮助与反馈", "", new ActionRunnable(this, 2), true);
        addCard(settingsMenu);
        // With fillViewport on, this weighted spacer takes up any leftover height below the last
        // card.
        View spacer = new View(activity);
        content.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1.0F));
    }

    public final void showFeedbackDialog(String submitText)
    {
        LinearLayout body = newColumn();
        body.setPadding(dp(20), dp(8), dp(20), 0);
        body.addView(newText(14, -8550247, "描述遇到的问题或建议，提交后由管理员查看。"));
        TextView inputLabel = newText(14, -15455696, "反馈内容");
        inputLabel.setPadding(0, dp(10), 0, 0);
        body.addView(inputLabel);
        EditText contentInput = new EditText(activity);
        // Prefills the input with submitText, so a previous draft can be shown again; input is
        // limited to 2000 characters and shows up to 3 lines.
        contentInput.setText(submitText);
        contentInput.setTextSize(15.0F);
        contentInput.setSingleLine(false);
        contentInput.setMaxLines(3);
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        body.addView(contentInput);
        TextView recordsButton = newText(14, -16754871, "查看我的反馈记录");
        recordsButton.setPadding(0, dp(16), 0, dp(16));
        // Builds a new runnable on each tap instead of reusing one.
        recordsButton.setOnClickListener(e -> new ActionRunnable(this, 7).run());
        body.addView(recordsButton);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("问题反馈")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", null)
                .create();
        // If canShow is false, showDialog does not show the dialog, getButton returns null, and no
        // listener is attached.
        showDialog(dialog);
        // The button only exists once the dialog has been shown.
        if (dialog.getButton(-1) != null)
        {
            // Replacing the button's own click listener skips AlertDialog's automatic dismiss, so
            // the listener decides when the dialog closes.
            dialog.getButton(-1).setOnClickListener(new ClickListener2(this, contentInput, dialog, 6));
        }
    }

    public final void showDialog(AlertDialog dialog)
    {
        // Returns silently when the view cannot show, and such a dialog is never added to
        // openDialogs.
        if (!canShow())
        {
            return;
        }
        openDialogs.add(dialog);
        dialog.setOnDismissListener(e -> openDialogs.remove(dialog));
        dialog.show();
    }

    public final TextView newText(int size, int color, String value)
    {
        TextView textView = new TextView(activity);
        textView.setText(value);
        // The int size is passed as a float, which TextView treats as scaled sp.
        textView.setTextSize(size);
        textView.setTextColor(color);
        return textView;
    }

    public final boolean canShow()
    {
        // All three conditions must hold: this view is not closed, the activity is not finishing,
        // and the supplier reports the foreground.
        return !closed && !activity.isFinishing() && isForeground.getAsBoolean();
    }
}

/*
 * Builds the sign-in screen in code for three modes (login, register, recover), each offering two
 * channel tabs. render() throws away and rebuilds the whole view tree from mode and channel, so
 * changing either means updating those fields and rendering again rather than editing views. The
 * input fields and the send-code button are reassigned on every render, and helpers such as
 * setBusy and updateResendButton act only on the ones present. A repeating ticker runs on the main
 * handler while the activity is resumed, and resend deadlines kept in resendAt outlive re-renders.
 */
package cn.cyvenor.qingchat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import drawable.DismissClickListener;

import java.util.HashMap;

import app.chat.ActionClickListener5;
import app.chat.ChangeWatcher;
import app.chat.ClassInitTask;
import app.chat.CircleImageView;
import app.chat.IconView2;
import app.chat.LinkSpan;
import app.chat.LoginActionTask;
import app.chat.LoginCallback;
import app.chat.PeriodicUiTask;
import app.chat.PhoneLoginClickListener;
import app.chat.ResourceHolder;
import app.chat.UiTask;
import app.chat.ChatUtils;

public class MainActivity extends ComponentActivity {
    /**
     * Created in onCreate and closed in onDestroy; its resource issues the config request in
     * onResume.
     */
    public ResourceHolder client;
    /**
     * Main-looper handler, so every posted task, including the ticker, runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Resend deadlines in elapsedRealtime milliseconds, keyed by the normalized number from
     * getFullPhone().
     */
    public final HashMap<String, Long> resendAt = new HashMap<>();
    /**
     * Defaults open the phone-number login form; onCreate can switch mode to register.
     */
    public String mode = "login", channel = "phone", currentAccount = "";
    public LinearLayout root, form;
    public EditText phoneInput, passwordInput, codeInput; public TextView statusText, submitButton, sendCodeButton; public CheckBox agreeBox; public boolean busy, configFetched, navigating, wasShown, restored, destroyed;
    /**
     * One shared instance, so removeCallbacks(ticker) before each post keeps at most one copy
     * queued.
     */
    public final PeriodicUiTask ticker = new PeriodicUiTask(3, this);
    public static final int DEFAULT_FLAG = 0;

    /**
     * Returns "" for fields that the current layout did not create, which render() leaves null.
     */
    public static String textOf(EditText editText) { return editText == null ? "" : ChatUtils.textOf(editText); }

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        client = new ResourceHolder();
        // Only the exact extra "register" changes the mode; any other value, or none, keeps login
        // with the phone channel.
        if ("register".equals(getIntent().getStringExtra("authPage"))) mode = "register";
        render();
    }

    @Override public final void onResume() {
        super.onResume();
        // Removing before posting stops a resume that follows render() from queuing the ticker
        // twice.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        // The flag is set before the request, so the config is fetched once per activity instance;
        // a failed fetch clears it (LoginCallback), and the next resume asks again.
        if (!configFetched) { configFetched = true; client.resource.get("/chat-access/config", new LoginCallback(this, 0)); }
    }

    /**
     * Stops the ticker while the screen is hidden; onResume posts it again.
     */
    @Override public final void onPause() { handler.removeCallbacks(ticker); super.onPause(); }

    /**
     * Marks the activity destroyed before clearing every pending post (null token) and closing the
     * client.
     */
    @Override public final void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); client.close(); super.onDestroy(); }

    /**
     * Ignored while busy so the form is not rebuilt under an in-flight request. A channel switch
     * drops any currentAccount.
     */
    public final void setAuthPage(String mode, String channel) { if (busy) return; this.mode = mode; this.channel = channel; currentAccount = ""; render(); }

    /**
     * Strips one leading "+86" and all spaces, then adds "+86" back, so "+86 138 0000 0000" and
     * "13800000000" both give "+8613800000000" and share one resendAt key.
     */
    public final String getFullPhone() { return "+86" + textOf(phoneInput).replaceFirst("^\\+86", "").replace(" ", ""); }

    public final void render() {
        // Paired with the post at the end of render(), so the rebuild ends with exactly one queued
        // ticker.
        handler.removeCallbacks(ticker);
        // Reset first so that fields absent in the new layout stay null, and textOf and setBusy
        // skip them.
        phoneInput = passwordInput = codeInput = null; sendCodeButton = null;
        root = ChatUtils.createVerticalLayout(this);
        // The back arrow gets a spoken label because its glyph alone says nothing to a screen
        // reader.
        TextView back = ChatUtils.createButton(this, "‹", new LoginActionTask(this, 0)); back.setTextSize(28); back.setContentDescription("返回");
        root.addView(back, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this,52), ChatUtils.dpToPx(this,48)));
        // 表单在可滚动区域内展开。
        ScrollView formScroll = new ScrollView(this); formScroll.setFillViewport(true); formScroll.setVerticalScrollBarEnabled(false); formScroll.setClipToPadding(false);
        form = ChatUtils.createVerticalLayout(this); form.setPadding(ChatUtils.dpToPx(this,24),ChatUtils.dpToPx(this,16),ChatUtils.dpToPx(this,24),ChatUtils.dpToPx(this,24)); formScroll.addView(form);
        // Height 0 with weight 1 lets the scroll area fill the space left under the back button.
        root.addView(formScroll, new LinearLayout.LayoutParams(-1,0,1));
        CircleImageView logo = new CircleImageView(this, false, 12); logo.setImageResource(R.drawable.app_icon); logo.setContentDescription("期聊");
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(ChatUtils.dpToPx(this,48),ChatUtils.dpToPx(this,48)); logoLp.gravity = Gravity.CENTER_HORIZONTAL; form.addView(logo, logoLp);
        TextView title = ChatUtils.createTextView(this, mode.equals("register") ? "注册期聊" : mode.equals("recover") ? "找回密码" : "登录期聊", 22, -16295099); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER); title.setPadding(0,ChatUtils.dpToPx(this,18),0,ChatUtils.dpToPx(this,32)); form.addView(title, new LinearLayout.LayoutParams(-1,-2));
        LinearLayout seg = ChatUtils.createCenteredRow(this); seg.setPadding(ChatUtils.dpToPx(this,3),ChatUtils.dpToPx(this,3),ChatUtils.dpToPx(this,3),ChatUtils.dpToPx(this,3)); seg.setBackground(ChatUtils.createRoundedBackground(this, -986640, 28));
        // Login offers phone or password; register and recover both offer phone or email, but
        // recover labels "email" as recovery-code recovery.
        String[] channels = mode.equals("recover") ? new String[]{"phone","email"} : mode.equals("login") ? new String[]{"phone","password"} : new String[]{"phone","email"};
        for (String c : channels) {
            String label = mode.equals("recover") ? (c.equals("phone") ? "短信找回" : "恢复码找回") : (c.equals("phone") ? (mode.equals("login") ? "手机号登录" : "手机号注册") : (c.equals("email") ? "邮箱注册" : "账号密码"));
            // Each tab's click task receives its channel key c.
            TextView tab = ChatUtils.createButton(this, label, new UiTask(this, c, 7));
            // Only the tab matching channel gets white text on a filled pill; the others keep a
            // plain background.
            boolean sel = channel.equals(c); tab.setTextColor(sel ? Color.WHITE : -15259358); if (sel) tab.setBackground(ChatUtils.createRoundedBackground(this, -16295099, 25));
            seg.addView(tab, new LinearLayout.LayoutParams(0,ChatUtils.dpToPx(this,48),1));
        }
        form.addView(seg); addSpace(20);
        // The phone channel uses the phone keypad; every other channel uses an email-address text
        // keyboard.
        boolean phoneChannel = channel.equals("phone"); int inputType = phoneChannel ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        // This one field takes a phone number, an email or a username depending on channel; only
        // the phone channel shows the +86 prefix.
        phoneInput = addInput(inputType, 254, phoneChannel ? "请输入手机号" : channel.equals("password") && !mode.equals("recover") ? "邮箱或用户名" : "邮箱地址", phoneChannel ? "+86 \ufe40" : null, null);
        phoneInput.addTextChangedListener(new ChangeWatcher(11, this));
        // Register mode shows a numeric code field with a send button even on the email channel.
        if (phoneChannel || mode.equals("register")) codeInput = addInput(InputType.TYPE_CLASS_NUMBER, 6, "请输入验证码", "♢", "获取验证码");
        // Recovery by code reuses codeInput as a free-text field of up to 100 characters with no
        // send button.
        if (mode.equals("recover") && !phoneChannel) codeInput = addInput(InputType.TYPE_CLASS_TEXT, 100, "一次性恢复码", null, null);
        // A password field appears everywhere except phone login; login allows 128 characters,
        // while setting a new password allows 18.
        if (!phoneChannel || mode.equals("register") || mode.equals("recover")) {
            passwordInput = addInput(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, mode.equals("login") ? 128 : 18, mode.equals("login") ? "请输入密码" : "设置密码", "♙", "显示");
            if (!mode.equals("login")) { form.addView(ChatUtils.createTextView(this, "密码为 6–18 位，请勿使用容易猜测的密码", 12, -8682882)); addSpace(8); }
        }
        if (mode.equals("login") && channel.equals("password")) { TextView forgot = ChatUtils.createButton(this, "忘记密码？", new LoginActionTask(this, 1)); forgot.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); form.addView(forgot); }
        if (mode.equals("recover")) { form.addView(ChatUtils.createTextView(this, phoneChannel ? "使用已验证绑定的手机号找回，重置后所有设备需重新登录。" : "使用账号安全中保存的恢复码；没有恢复码请联系管理员。", 12, -8682882)); addSpace(12); }
        addSpace(10);
        LinearLayout agreeRow = ChatUtils.createCenteredRow(this); agreeRow.setGravity(Gravity.TOP); agreeBox = new CheckBox(this); agreeBox.setChecked(false); agreeBox.setContentDescription("同意用户协议与隐私政策"); agreeRow.addView(agreeBox, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this,40),ChatUtils.dpToPx(this,48)));
        // Each linked title is 6 characters long including its brackets, hence i+6;
        // LinkMovementMethod is what makes the spans respond to taps.
        TextView agree = ChatUtils.createTextView(this, "我已阅读并同意《用户协议》和《隐私政策》", 12, -15259358); agree.setMinHeight(ChatUtils.dpToPx(this,48)); agree.setGravity(Gravity.CENTER_VERTICAL); SpannableString s = new SpannableString(agree.getText()); int i = s.toString().indexOf("《用户协议》"); s.setSpan(new LinkSpan("terms",0,this), i, i+6, 0); i = s.toString().indexOf("《隐私政策》"); s.setSpan(new LinkSpan("privacy",0,this), i, i+6, 0); agree.setText(s); agree.setMovementMethod(LinkMovementMethod.getInstance()); agreeRow.addView(agree, new LinearLayout.LayoutParams(0,-2,1)); form.addView(agreeRow);
        // Live region 1 is polite, so screen readers announce status changes without interrupting.
        statusText = ChatUtils.createTextView(this, "", 12, -6077385); statusText.setAccessibilityLiveRegion(1); form.addView(statusText);
        // Submit, forgot-password, back and mode-switch all use LoginActionTask and differ only in
        // its second argument.
        submitButton = ChatUtils.createButton(this, mode.equals("register") ? "注册账号" : mode.equals("recover") ? "重置密码" : "登录", new LoginActionTask(this, 2)); submitButton.setTextColor(Color.WHITE); submitButton.setBackground(ChatUtils.createRoundedBackground(this, -16295099, 26));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-1,ChatUtils.dpToPx(this,50)); bLp.topMargin = ChatUtils.dpToPx(this,12); form.addView(submitButton, bLp);
        TextView switchBtn = ChatUtils.createButton(this, mode.equals("recover") ? "返回登录" : mode.equals("register") ? "已有账号？  去登录" : "没有账号？  立即注册", new LoginActionTask(this, 3)); LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1,ChatUtils.dpToPx(this,52)); sLp.topMargin = ChatUtils.dpToPx(this,6); form.addView(switchBtn, sLp);
        if (mode.equals("register") && channel.equals("email")) form.addView(ChatUtils.createTextView(this, "邮箱验证码注册暂未开放，请联系管理员。", 12, -8682882));
        ChatUtils.setupSystemBars(this, root, false); root.setBackground(new DismissClickListener()); handler.post(ticker);
    }

    /**
     * Builds one 50dp bordered row: an optional left part (a tappable +86 prefix 74dp wide, or a
     * shield or lock icon 42dp wide), the EditText, then an optional right button. A "显示" label
     * becomes a 52dp password toggle; any other label becomes the 96dp send-code button stored in
     * sendCodeButton. Returns the EditText so callers can store it.
     */
    public final EditText addInput(int type,int max,String hint,String left,String right){ LinearLayout row=ChatUtils.createCenteredRow(this); GradientDrawable bg=ChatUtils.createRoundedBackground(this,-526089,15); bg.setStroke(ChatUtils.dpToPx(this,1),-1907229); row.setBackground(bg); if(left!=null){ View lv; if(left.startsWith("+86")){TextView prefix=ChatUtils.createTextView(this,left,14,-15259358); prefix.setGravity(Gravity.CENTER); lv=prefix;} else {IconView2 icon=new IconView2(this,left.equals("♢")?"shield":"lock",-15259358); icon.setPadding(ChatUtils.dpToPx(this,11),ChatUtils.dpToPx(this,15),ChatUtils.dpToPx(this,11),ChatUtils.dpToPx(this,15)); lv=icon;} row.addView(lv,new LinearLayout.LayoutParams(ChatUtils.dpToPx(this,left.startsWith("+86")?74:42),ChatUtils.dpToPx(this,50))); if(left.startsWith("+86")) lv.setOnClickListener(new PhoneLoginClickListener(this,1)); }
        // View state saving is off because every render() creates fresh fields.
        // Single-line is set before the input type: set after it, it would replace the password mask.
        EditText e=new EditText(this); e.setTextSize(15); e.setTextColor(-15259358); e.setHintTextColor(-7761521); e.setHint(hint); e.setSingleLine(true); e.setInputType(type); e.setSaveEnabled(false); e.setPadding(ChatUtils.dpToPx(this,left==null?14:6),0,ChatUtils.dpToPx(this,8),0); e.setBackgroundColor(0); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); row.addView(e,new LinearLayout.LayoutParams(0,ChatUtils.dpToPx(this,50),1)); if(right!=null){TextView r=ChatUtils.createButton(this,right,new ClassInitTask(3)); r.setTextSize(12); row.addView(r,new LinearLayout.LayoutParams(ChatUtils.dpToPx(this,right.equals("显示")?52:96),ChatUtils.dpToPx(this,50))); if(right.equals("显示")){r.setContentDescription("显示密码");r.setOnClickListener(new ActionClickListener5(e,r,24));} else {sendCodeButton=r;r.setOnClickListener(new PhoneLoginClickListener(this,0));}} LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,ChatUtils.dpToPx(this,50)); lp.bottomMargin=ChatUtils.dpToPx(this,14); form.addView(row,lp); return e; }

    /**
     * Requires render() to have run, since submitButton, phoneInput and agreeBox are used
     * without null checks.
     */
    public final void setBusy(boolean busy){ this.busy=busy; submitButton.setEnabled(!busy); submitButton.setAlpha(busy?0.6f:1f); phoneInput.setEnabled(!busy); if(codeInput!=null) codeInput.setEnabled(!busy); if(passwordInput!=null) passwordInput.setEnabled(!busy); agreeBox.setEnabled(!busy); updateResendButton(); }
    /**
     * Adds an empty 1px-wide view whose height in dp gives vertical spacing.
     */
    public final void addSpace(int dp){ form.addView(new View(this),new LinearLayout.LayoutParams(1,ChatUtils.dpToPx(this,dp))); }
    /**
     * The remaining time is the deadline minus now, clamped to 0, and an unknown number counts as
     * 0. Seconds are rounded up, so 1500 ms gives (1500+999)/1000 = 2 and shows "2秒后重发". The
     * button is enabled only when not busy and the countdown is 0; because the key comes from
     * getFullPhone(), editing the number changes which countdown is shown.
     */
    public final void updateResendButton(){ if(sendCodeButton==null) return; long left=Math.max(0,resendAt.getOrDefault(getFullPhone(),0L)-SystemClock.elapsedRealtime()); sendCodeButton.setText(left>0?((left+999)/1000)+"秒后重发":"获取验证码"); sendCodeButton.setEnabled(!busy&&left==0); sendCodeButton.setAlpha(sendCodeButton.isEnabled()?1f:0.55f); }
}

/*
 * Click handler for a MainActivity login screen. Mode 0 validates input and requests an SMS code,
 * and any other mode shows an informational dialog. Mode 0 checks, in order, the busy flag, the
 * agreement box, email registration, phone format, SMS availability and a per-number resend
 * cooldown. It shows a status message for the agreement, email, format and availability failures,
 * and returns silently when busy or cooling down. Only when every check passes does it set busy
 * and post the number to a path chosen by the activity's mode.
 */
package app.chat;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;

import cn.cyvenor.qingchat.MainActivity;

import org.json.JSONObject;

public final class PhoneLoginClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public PhoneLoginClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                if (!activity.busy) {
                    if (!activity.agreeBox.isChecked()) {
                        activity.statusText.setText("请先阅读并同意用户协议和隐私政策");
                        break;
                    } else if (activity.mode.equals("register") && activity.channel.equals("email")) {
                        activity.statusText.setText("尚未提供邮箱验证码发送及验证注册接口");
                    } else if (!activity.getFullPhone().matches("\\+861[3-9]\\d{9}")) {
                        activity.statusText.setText("请输入正确的中国大陆手机号");
                    } else {
                        boolean smsAvailable;
                        // Recover mode depends on one activity flag, while the other modes need
                        // two flags that are both true.
                        if (activity.mode.equals("recover")) {
                            smsAvailable = activity.restored;
                        } else {
                            smsAvailable = activity.navigating && activity.wasShown;
                        }
                        if (!smsAvailable) {
                            activity.statusText.setText(activity.mode.equals("recover") ? "短信找回尚未开通，请使用恢复码或联系管理员" : "短信登录暂不可用，请切换账号密码登录");
                        } else {
                            String phone = activity.getFullPhone();
                            // Resend is blocked until the cooldown for this number has passed
                            if ((Long) activity.resendAt.getOrDefault(phone, 0L) > SystemClock.elapsedRealtime()) {
                                return;
                            }

                            // Busy is set before sending, so repeated taps stop at the busy check
                            // until it is cleared.
                            activity.setBusy(true);
                            activity.statusText.setText("");
                            ResourceHolder client = activity.client;
                            String path;
                            // The endpoint depends on mode. Anything other than register or
                            // recover uses the OTP login path.
                            if (activity.mode.equals("register")) {
                                path = "/chat-access/register/sms/send";
                            } else if (activity.mode.equals("recover")) {
                                path = "/chat-access/recover/sms/send";
                            } else {
                                path = "/auth/phone-number/send-otp";
                            }

                            JSONObject body = ApiClient.jsonOf("phoneNumber", phone);
                            // The callback receives the activity, the phone number and code 8.
                            ResultDispatcher callback = new ResultDispatcher(activity, phone, 8);
                            client.resource.post("POST", path, body, callback);
                        }
                    }
                }
                break;
            // Any other mode shows a fixed dialog. Its positive button has a null listener, so
            // pressing it only dismisses the dialog.
            default:
                int flag = MainActivity.DEFAULT_FLAG;
                activity.getClass();
                (new AlertDialog.Builder(activity)).setTitle("\u624b\u673a\u533a\u53f7").setMessage("\u5f53\u524d\u77ed\u4fe1\u670d\u52a1\u4ec5\u652f\u6301\u4e2d\u56fd\u5927\u9646 +86").setPositiveButton("\u77e5\u9053\u4e86", null).show();
        }
    }
}

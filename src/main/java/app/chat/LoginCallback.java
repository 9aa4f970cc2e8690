/*
 * Handles two JSON responses for MainActivity, chosen by mode, and ignores both once the activity
 * is destroyed. Mode 0 copies the login options into activity flags and refreshes the resend
 * button, or records that the config fetch failed. Any other mode ends the busy state and closes
 * the activity with RESULT_OK only when the response holds a user with a non-empty id.
 */
package app.chat;

import cn.cyvenor.qingchat.MainActivity;

import org.json.JSONObject;

public final class LoginCallback implements JsonCallback {
  public final int mode;
  public final MainActivity activity;

  public LoginCallback(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onResult(JSONObject result, Exception error) {
    switch (mode) {
      case 0: {
        if (activity.destroyed) {
          break;
        }
        if (error != null) {
          activity.configFetched = false;
          activity.statusText.setText("\u767b\u5f55\u914d\u7f6e\u6682\u672a\u8bfb\u53d6\u6210\u529f\uff0c\u53ef\u4f7f\u7528\u8d26\u53f7\u5bc6\u7801\u767b\u5f55");
        } else {
          JSONObject providers = result.optJSONObject("providers");
          activity.navigating = providers != null && providers.optBoolean("phone");
          activity.wasShown = result.optBoolean("phoneLoginOnly");
          activity.restored = result.optBoolean("smsRecovery");
          activity.updateResendButton();
        }
        break;
      }
      default: {
        if (activity.destroyed) {
          break;
        }
        activity.setBusy(false);
        // A missing result, a missing user, an empty id or any error falls through to the retry
        // message.
        if (error == null && result != null && result.optJSONObject("user") != null && !result.optJSONObject("user").optString("id").isEmpty()) {
          activity.setResult(MainActivity.RESULT_OK);
          activity.finish();
          break;
        } else {
          activity.statusText.setText("\u767b\u5f55\u72b6\u6001\u786e\u8ba4\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
          break;
        }
      }
    }
  }
}

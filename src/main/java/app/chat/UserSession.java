/*
 * Keeps the device's push registration tied to the signed-in user through static state and the
 * qing-push preferences. bindOwner records the owner, creates notification channels and
 * initialises JPush once, then syncDevice reports the registration id and alert settings to the
 * server. syncDevice does nothing until createChannels sets initialized. unbind and
 * unregisterDevice clear the owner and stop push, and openNotification routes only pushes whose
 * proof names the current owner and has not expired.
 */
package app.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public abstract class UserSession {
  public static boolean initialized;
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  public static volatile boolean pushEnabled;
  public static String lastKey = "";
  public static long lastSyncTime;

  public static void bindOwner(Context context, String ownerId) {
    if (ownerId.isEmpty()) {
      unbind(context);
      return;
    }
    // A different owner resets the throttle and marks the device unbound, so the next sync is sent
    // at once.
    if (!ownerId.equals(prefs(context).getString("owner", ""))) {
      lastKey = "";
      lastSyncTime = 0L;
      prefs(context).edit().putString("owner", ownerId).putBoolean("bound", false).commit();
    }
    createChannels(context);
    JPushInterface.resumePush(context);
    syncDevice(context);
  }

  public static void syncDevice(Context context) {
    Context app = context.getApplicationContext();
    String ownerId = prefs(app).getString("owner", "");
    if (ownerId.isEmpty() || !initialized)
      return;
    String registrationId = JPushInterface.getRegistrationID(app);
    if (registrationId == null || registrationId.isEmpty())
      return;
    // Both alert flags default to true. With popup off, the device is removed from the server
    // instead of registered.
    boolean enabled = app.getSharedPreferences("message-alerts", Context.MODE_PRIVATE).getBoolean("popup", true);
    boolean sound = app.getSharedPreferences("message-alerts", Context.MODE_PRIVATE).getBoolean("sound", true);
    // The key covers owner, registration id and both flags, e.g. u1:r9:true:false, so any change
    // skips the 60-second window.
    String key = ownerId + ":" + registrationId + ":" + enabled + ":" + sound;
    // 相同配置在 60 秒内不重复同步
    if (key.equals(lastKey) && SystemClock.elapsedRealtime() - lastSyncTime < 60000L)
      return;
    lastKey = key;
    lastSyncTime = SystemClock.elapsedRealtime();
    ApiClient client = new ApiClient();
    client.post(enabled ? "PUT" : "DELETE", "/chat/push/device", enabled ? ApiClient.jsonOf("registrationId", registrationId, "platform", "android", "sound", sound, "ownerId", ownerId) : ApiClient.jsonOf("registrationId", registrationId), new PushBindCallback(client, ownerId, app, enabled));
  }

  public static synchronized void createChannels(Context context) {
    // The lock plus the flag make channel creation and JPush init run once per process.
    if (initialized)
      return;
    initialized = true;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    boolean[] sounds = { true, false };
    // Creates two high-importance channels, one with the bundled sound and one silent, both
    // private on the lock screen.
    for (boolean useSound : sounds) {
      NotificationChannel channel = new NotificationChannel(useSound ? "messages-pc-chime-v1" : "messages-silent-v1", useSound ? "消息提醒" : "消息提醒（静音）", NotificationManager.IMPORTANCE_HIGH);
      channel.setSound(useSound ? Uri.parse("android.resource://" + context.getPackageName() + "/2131492865") : null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
    JCollectionAuth.setAuth(context, true);
    JPushInterface.setDebugMode(false);
    JPushInterface.init(context);
  }

  public static void openNotification(Context context, JSONObject proof) {
    if (!isForOwner(context, proof))
      return;
    context.startActivity(new Intent(context, NativeChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("qing_push", proof.toString()));
  }

  public static boolean isForOwner(Context context, JSONObject proof) {
    String ownerId = prefs(context).getString("owner", "");
    // A missing expiresAt reads as 0 and so is always rejected.
    return proof != null && !ownerId.isEmpty() && ownerId.equals(proof.optString("recipientId")) && proof.optLong("expiresAt") > System.currentTimeMillis();
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("qing-push", Context.MODE_PRIVATE);
  }

  public static void unbind(Context context) {
    // Pending main-handler callbacks are dropped first, and JPush is called only if it was
    // initialised in this process.
    mainHandler.removeCallbacksAndMessages(null);
    prefs(context).edit().remove("owner").putBoolean("bound", false).commit();
    lastKey = "";
    lastSyncTime = 0L;
    if (initialized) {
      JPushInterface.stopPush(context);
      JPushInterface.clearAllNotifications(context);
    }
  }

  public static void unregisterDevice(Context context, ApiClient client, JsonCallback callback) {
    // The id is read before unbind. With no id, the callback gets (null, null) at once; otherwise
    // ResponseHandler wraps it for the DELETE.
    String registrationId = initialized ? JPushInterface.getRegistrationID(context) : "";
    unbind(context);
    if (registrationId == null || registrationId.isEmpty()) {
      callback.onResult(null, null);
      return;
    }
    client.post("DELETE", "/chat/push/device", ApiClient.jsonOf("registrationId", registrationId), new ResponseHandler(13, callback));
  }
}

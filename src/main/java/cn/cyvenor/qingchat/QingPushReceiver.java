/*
 * Handles JPush callbacks by deciding which notifications to show, passing calls to a main-thread
 * task and opening tapped notifications through UserSession. Registration and successful
 * connection both post a device sync to the main looper.
 */
package cn.cyvenor.qingchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import app.chat.UiTask;
import app.chat.UserSession;

import org.json.JSONObject;

public final class QingPushReceiver extends JPushMessageReceiver {
    /**
     * Checks run in order: a notification for another owner is hidden; a call is hidden and handed
     * to a task while pushEnabled is set; everything is hidden when the popup preference is off.
     * Otherwise it is shown, unless pushEnabled is set and the type is message.
     */
    @Override public boolean isNeedShowNotification(Context c, NotificationMessage n, String reminder) {
        JSONObject ex = extras(n);
        if (!UserSession.isForOwner(c, ex)) return false;
        String type = ex.optString("type");
        // Call handling runs on the main looper because this callback may arrive on another
        // thread.
        if (UserSession.pushEnabled && type.equals("call")) { new Handler(Looper.getMainLooper()).post(new UiTask(c, ex, 19)); return false; }
        if (!c.getSharedPreferences("message-alerts", Context.MODE_PRIVATE).getBoolean("popup", true)) return false;
        return !UserSession.pushEnabled || !type.equals("message");
    }

    @Override public void onRegister(Context c, String id) { new Handler(Looper.getMainLooper()).post(() -> UserSession.syncDevice(c)); }
    @Override public void onConnected(Context c, boolean ok) { if (ok) new Handler(Looper.getMainLooper()).post(() -> UserSession.syncDevice(c)); }
    @Override public void onNotifyMessageOpened(Context c, NotificationMessage n) { UserSession.openNotification(c, extras(n)); }
    /**
     * Opens the notification only when pushEnabled is set and no call is active.
     */
    public static void handleMessage(Context c, JSONObject ex) { if (UserSession.pushEnabled && !CallActivity.callActive) UserSession.openNotification(c, ex); }
    /**
     * Returns null whenever the extras fail to parse as JSON.
     */
    private JSONObject extras(NotificationMessage n) { try { return new JSONObject(n.notificationExtras); } catch (Exception e) { return null; } }
}

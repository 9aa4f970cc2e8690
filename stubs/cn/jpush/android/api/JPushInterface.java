// Stand-in for the JPush Android SDK's JPushInterface (the SDK is not served by any registry):
// the called members only. init gives the process a registration id, as the SDK does once per
// install; nothing is sent anywhere.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    private static String registrationId = "";

    public static void setDebugMode(boolean debug) {}

    public static synchronized void init(Context context) {
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }

    public static synchronized void resumePush(Context context) {
    }

    public static synchronized void stopPush(Context context) {
    }

    public static void clearAllNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}

// Stand-in for the JPush Android SDK's JPushInterface (the SDK is not served by any registry):
// the called members only. init gives the device a registration id, kept in preferences; nothing
// is sent anywhere.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {}

    public static void init(Context context) {
        if (prefs(context).getString("registrationId", "").isEmpty()) {
            prefs(context).edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void clearAllNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}

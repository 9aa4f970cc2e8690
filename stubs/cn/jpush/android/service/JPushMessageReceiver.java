// Stand-in for the JPush Android SDK's JPushMessageReceiver (the SDK is not served by any
// registry): the callbacks the app overrides, with the SDK's defaults. Nothing delivers pushes.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {}

    public boolean isNeedShowNotification(Context context, NotificationMessage message, String reminder) {
        return true;
    }

    public void onRegister(Context context, String registrationId) {}

    public void onConnected(Context context, boolean connected) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}
}

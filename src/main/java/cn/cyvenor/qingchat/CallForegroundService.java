package cn.cyvenor.qingchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps a running call in the foreground with an ongoing notification. The notification's
 * "挂断" action comes back here and runs hangupCallback, which the call page sets before it
 * starts this service and clears when the call ends.
 */
public final class CallForegroundService extends Service {
    public static final String ACTION_HANGUP = "cn.cyvenor.qingchat.CALL_HANGUP";
    public static Runnable hangupCallback;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            final Runnable callback = hangupCallback;
            if (callback != null) callback.run();
            return START_NOT_STICKY;
        }
        final boolean video = intent != null && intent.getBooleanExtra("video", false);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("qing_call", "通话", NotificationManager.IMPORTANCE_LOW));
        // 201326592 is UPDATE_CURRENT | IMMUTABLE.
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 201326592);
        final PendingIntent hangup = PendingIntent.getService(this, 1,
                new Intent(this, CallForegroundService.class).setAction(ACTION_HANGUP), 201326592);
        final Notification notification = new Notification.Builder(this, "qing_call")
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("期聊通话")
                .setContentText(video ? "视频通话进行中" : "语音通话进行中")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "挂断", hangup).build())
                .build();
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

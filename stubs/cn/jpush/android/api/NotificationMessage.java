// Stand-in for the JPush Android SDK's NotificationMessage (the SDK is not served by any registry):
// only the member the app reads.
package cn.jpush.android.api;

public class NotificationMessage {
    /** The push's extras, a JSON object as text. */
    public String notificationExtras;
}

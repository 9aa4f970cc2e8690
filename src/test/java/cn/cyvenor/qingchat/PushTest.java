/*
 * Checks the app's JPush notification filter under Robolectric. Before each test the receiver is
 * found through the package manager and built by reflection, so the tests exercise whichever class
 * the manifest registers. Each test then asks that receiver whether a notification should be
 * shown. The stored owner, the static push flag and the popup preference set the state being
 * judged, and the helper varies the recipient, the expiry and the type in the extras.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.chat.UserSession;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private JPushMessageReceiver receiver;

    // As the SDK does: the app's receiver is the one taking RECEIVE_MESSAGE in the app's package category.
    @Before public void findReceiver() throws Exception {
        // The query uses the message action plus the app's package as category. Exactly one match
        // is required, so the reflection below cannot pick an arbitrary receiver.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName()), 0);
        assertEquals(1, found.size());
        // The class name comes from the matched manifest entry and needs a no-argument
        // constructor; without one the setup throws instead of leaving the receiver null.
        receiver = (JPushMessageReceiver) Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
    }

    private boolean shown(String recipient, long expiresIn, String type) throws Exception {
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = new JSONObject().put("recipientId", recipient)
                .put("expiresAt", System.currentTimeMillis() + expiresIn).put("type", type).toString();
        return receiver.isNeedShowNotification(app, message, null);
    }

    @Test public void pushIsShownOnlyToTheOwnerWhileValidAndWithPopupsOn() throws Exception {
        UserSession.prefs(app).edit().putString("owner", "u1").commit();
        assertTrue(shown("u1", 60_000, "message"));
        assertFalse(shown("u2", 60_000, "message"));
        assertFalse(shown("u1", -1_000, "message"));
        // With the static flag on, an ordinary message is refused while a friend request still
        // passes. The flag is set back to false because static state outlives the test.
        UserSession.pushEnabled = true;
        assertFalse(shown("u1", 60_000, "message"));
        assertTrue(shown("u1", 60_000, "friend_request"));
        UserSession.pushEnabled = false;
        // Turning popups off in the separate "message-alerts" preferences also refuses the owner's
        // valid message.
        app.getSharedPreferences("message-alerts", Context.MODE_PRIVATE).edit().putBoolean("popup", false).commit();
        assertFalse(shown("u1", 60_000, "message"));
    }

    @Test public void pushWithoutExtrasIsDropped() {
        UserSession.prefs(app).edit().putString("owner", "u1").commit();
        // A fresh NotificationMessage carries no extras, so there is no recipient or expiry to
        // match against the owner.
        assertFalse(receiver.isNeedShowNotification(app, new NotificationMessage(), null));
    }
}

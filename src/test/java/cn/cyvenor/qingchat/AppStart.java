/*
 * Drives the app from its first screen to the login form against a local backend, printing each
 * screen's texts and saving a PNG of it. start() points the app at the backend through a system
 * property before any activity is built, then clicks through home and builds the activity that
 * click started; show() renders an activity's decor view into a bitmap.
 */
package cn.cyvenor.qingchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the app against the backend stand-in, prints its screens and writes screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Backend backend = new Backend().start();
        // The property is set before the activity is built, so the app picks up this backend's
        // URL.
        System.setProperty("qingchat.origin", backend.url());
        Ui.allowPatch();
        Activity home = Robolectric.buildActivity(NativeChatActivity.class).setup().get();
        Ui.waitFor("the first screen", () -> Ui.find("登录  →") != null);
        show(home, "welcome");
        Ui.click("登录  →");
        // Robolectric only records started activities, so the recorded intent is built by hand to
        // give MainActivity what the click produced.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Ui.waitFor("the login form", () -> Ui.showsText("登录期聊"));
        show(login, "login");
        backend.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " ==\n" + Ui.texts());
        View root = activity.getWindow().getDecorView();
        // Relies on the setup above having laid out the view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory; the target folder must already
        // exist or the stream fails to open.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

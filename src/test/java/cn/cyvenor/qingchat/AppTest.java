package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import app.chat.ApiClient;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the app from its start against the backend stand-in, on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected ActivityController<NativeChatActivity> home;

    /**
     * FileProvider keeps each authority's roots in a static map that outlives a test, while every
     * test has its own data dir: cleared before and after each test.
     */
    @Before @After public void freshFileProviderRoots() {
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Before public void startBackend() throws Exception {
        backend = new Backend().start();
        System.setProperty("qingchat.origin", backend.url());
        Ui.allowPatch();
        // Each test is a fresh app process: a call flag left by an earlier test would refuse calls.
        CallActivity.callActive = false;
    }

    @After public void stopBackend() {
        if (home != null) home.pause().stop().destroy();
        backend.stop();
    }

    /** Launches the app and waits until the given text shows. */
    protected NativeChatActivity start(String shows) {
        home = Robolectric.buildActivity(NativeChatActivity.class).setup();
        Ui.waitForText(shows);
        return home.get();
    }

    /** A returning user: the session cookie is in the jar before the app starts. */
    protected Backend.User signedIn(String phone, String name) {
        Backend.User user = backend.addUser(phone, null, "secret123", name);
        CookieManager.getInstance().setCookie(ApiClient.origin(), backend.signIn(user.id));
        return user;
    }

    /** The activity the app started last, built and shown as Android would. */
    protected <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

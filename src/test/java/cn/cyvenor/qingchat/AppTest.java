package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import app.chat.ApiClient;
import backend.Backend;
import backend.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

    /** Sends a request with the given session cookie and JSON body (or none), as another app or device would. */
    static HttpURLConnection send(Backend backend, String cookie, String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        return c;
    }

    /** The reply's body, whatever its status. */
    static String reply(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A request with the given session cookie, its body made JSON: the reply parsed. */
    protected Object call(String cookie, String method, String path, Object body) throws IOException {
        return Json.parse(reply(send(backend, cookie, method, path, body == null ? null : Json.write(body))));
    }

    /** Another user's call to the backend, with that user's own session. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> as(Backend.User user, String method, String path, Object body) throws IOException {
        return (Map<String, Object>) call(backend.signIn(user.id), method, path, body);
    }

    /** The activity the app started last, built and shown as Android would. */
    protected <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

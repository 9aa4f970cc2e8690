/*
 * Tests voice and video calls under Robolectric. Ann's side runs the real home and call screens,
 * while Bob (and a second session of Ann) act only through HTTP requests to the in-process
 * backend; outcomes are checked both on screen and in the backend's call records. A typical test
 * seeds users, a friendship, a direct chat and a message with friends(), dismisses the push prompt
 * with startApp(), then opens CallActivity either from the chat or through bobCalls(). It answers
 * the permission prompt with answerPrompt and drives signalling with bobAnswers. The call screen's
 * controller is kept in a field so closeCallScreen can destroy it after every test. slowDial
 * installs a global ResponseCache whose hooks hold chosen replies to force one ordering of
 * concurrent requests.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import backend.Backend;
import backend.Calls;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Voice and video calls, from the app's start: Ann uses the app; Bob (and Ann's other device) take
 * the other side through the backend's HTTP API with their own sessions.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class CallsTest extends AppTest {
    static final String SDP = "v=0\\r\\no=- 7 2 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 0\\r\\na=mid:0\\r\\na=msid:bob bob-audio\\r\\n";
    static final String ICE = "{\"candidates\":[{\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host\","
            + "\"sdpMid\":\"0\",\"sdpMLineIndex\":0}]}";

    /**
     * Both users are set by friends(). bobCookie is Bob's own session and is used for every
     * request made on his behalf.
     */
    Backend.User ann, bob;
    String chat, bobCookie;
    /**
     * Set by callScreen(), and read in closeCallScreen so the screen is torn down even when a test
     * fails.
     */
    ActivityController<CallActivity> callScreen;
    /** The call screen's permission prompt before the screen's last (re)start. */
    ShadowActivity.PermissionsRequest promptBefore;

    /** The call screen goes with its test (its single-instance flag is static). */
    @After public void closeCallScreen() {
        // Clearing the global cache keeps slowDial's hooks from stalling the next test's requests.
        ResponseCache.setDefault(null);
        // The isDestroyed check lets a test call this itself part-way through, and the @After run
        // then skips the second teardown.
        if (callScreen != null && !callScreen.get().isDestroyed()) callScreen.pause().stop().destroy();
    }

    /** Ann (signed in here) and her friend Bob, who wrote to her; the app is started on the chat list. */
    void friends() {
        ann = signedIn("13800000001", "Ann");
        bob = backend.addUser("13800000002", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        chat = backend.chat.direct(ann.id, bob.id);
        // Bob's message puts the chat in Ann's list, so the UI can find him by name.
        backend.chat.send(chat, bob.id, "在吗");
        bobCookie = backend.signIn(bob.id);
    }

    void startApp() {
        // start() waits for the push prompt to appear, and the click then dismisses it.
        start("暂不开启");
        Ui.click("暂不开启");
    }

    /** A request with the given session, as another app would send it. */
    JSONObject api(String cookie, String method, String path, String body) throws Exception {
        // send and reply come from the shared base class; the reply must be a JSON object, or this
        // throws.
        return new JSONObject(reply(send(backend, cookie, method, path, body)));
    }

    Calls.Call call() {
        // The backend lists calls in creation order, so the last entry is the newest. This throws
        // if no call has been made yet.
        List<Calls.Call> calls = backend.calls.calls();
        return calls.get(calls.size() - 1);
    }

    /** The call screen the home screen opened, kept so a test can close it. */
    CallActivity callScreen() {
        // Robolectric only records started activities, so the intent is taken (and consumed) here
        // and the screen is built and set up from it.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        callScreen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        return callScreen.get();
    }

    /** Taps 再次呼叫 on the call's end screen; the permissions are asked again. */
    void callAgain(CallActivity call) {
        // Denying both permissions first means the new call's check finds none and shows a fresh
        // prompt, which answerPrompt then answers.
        shadowOf(call.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Ui.click("再次呼叫");
    }

    CallActivity callFromChat(String kind) {
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitFor("the input bar", () -> Ui.find("更多聊天功能") != null);
        Ui.click("更多聊天功能");
        Ui.click(kind);
        return callScreen();
    }

    /**
     * A slow network while the call screen dials: the call config's reply comes once the screen has
     * asked for the call list again, and the list, made before the call, comes after the dial's reply.
     */
    void slowDial(CallActivity call) {
        // Each ResponseCache hook runs on the request's own thread: get before a request is sent,
        // put once its response is available. askedWhileHeld is thread-local so that only a GET
        // which began while the config reply was held counts as the re-poll. The config reply is
        // parked until that poll arrives, and the poll's list reply is parked until the screen has
        // a callId, meaning the dial's reply came first. Each wait is capped at 2000 ms in 10 ms
        // parks, so a missed condition delays the test rather than hanging it.
        AtomicBoolean configHeld = new AtomicBoolean(), polled = new AtomicBoolean();
        ThreadLocal<Boolean> askedWhileHeld = new ThreadLocal<>();
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                askedWhileHeld.set(configHeld.get() && method.equals("GET"));
                // Returning null means nothing is cached, so every request still goes to the
                // backend.
                return null;
            }

            @Override public CacheRequest put(URI uri, URLConnection connection) {
                long until = System.currentTimeMillis() + 2000;
                if (uri.getPath().endsWith("/chat/calls/config")) {
                    configHeld.set(true);
                    while (!polled.get() && System.currentTimeMillis() < until) LockSupport.parkNanos(10_000_000L);
                } else if (uri.getPath().endsWith("/chat/calls") && Boolean.TRUE.equals(askedWhileHeld.get())) {
                    polled.set(true);
                    while (call.callId.isEmpty() && System.currentTimeMillis() < until) LockSupport.parkNanos(10_000_000L);
                }
                return null;
            }
        });
    }

    /** Answers the call screen's permission prompt as soon as it shows, as a user does. */
    void answerPrompt(CallActivity call, boolean grant) {
        // Prompts are compared by identity with the last one answered. Storing the new one in
        // promptBefore makes the next call wait for a fresh prompt instead of matching this one
        // again.
        Ui.waitFor("the permission prompt", () -> shadowOf(call).getLastRequestedPermission() != promptBefore);
        ShadowActivity.PermissionsRequest asked = promptBefore = shadowOf(call).getLastRequestedPermission();
        // Granting in the shadow application as well keeps later permission checks in step with
        // the answer given.
        if (grant) shadowOf(call.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // 0 and -1 are the platform's granted and denied result codes, one per requested
        // permission.
        Arrays.fill(results, grant ? 0 : -1);
        // As the system's permission screen hands its answer back.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The activity's own dispatch method is called with the request code, so the screen's
        // permission callback runs just as it would after the system dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, call, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        Ui.idle();
    }

    /** Bob answers Ann's ringing call and sends his candidate; Ann's screen connects. */
    void bobAnswers() throws Exception {
        Ui.waitForText("等待对方接听…");
        // call() is read again for each request, so both go to the call that is ringing now.
        api(bobCookie, "POST", "/chat/calls/" + call().id + "/answer", "{\"answer\":\"" + SDP + "\"}");
        api(bobCookie, "POST", "/chat/calls/" + call().id + "/ice", ICE);
        connects();
    }

    /**
     * Ann's screen connects (then counts the call's time). Her call stream may still be connecting,
     * so her screen's clock runs on to its next poll.
     */
    static void connects() {
        ChatMediaTest.arrives("通话已接通", () -> Ui.showsText("通话已接通") || Ui.showsText("通话中 · "));
    }

    /** Bob rings Ann; her home screen finds the call and opens the call screen. */
    CallActivity bobCalls() throws Exception {
        // Waiting for exactly one opened stream makes sure Ann's home screen is listening before
        // Bob dials; the incoming call is then found without a test-driven poll.
        Ui.waitFor("Ann's call stream", () -> backend.calls.streamsOpened(ann.id) == 1);
        api(bobCookie, "POST", "/chat/calls", "{\"conversation\":\"" + chat + "\",\"kind\":\"audio\",\"offer\":\"" + SDP + "\"}");
        // peek leaves the intent in place for callScreen() to take.
        Ui.waitFor("the call screen", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
        CallActivity call = callScreen();
        Ui.waitForText("邀请你语音通话");
        return call;
    }

    static void cameras(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Registers camera "0" facing front and camera "1" facing back, which the video tests need
        // for the local preview and the lens flip.
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(manager).addCamera(String.valueOf(i), camera);
        }
    }

    @Test public void voiceCallFromChatRingsAndConnects() throws Exception {
        friends();
        startApp();
        CallActivity call = callFromChat("语音通话");
        // Installed after the screen is built but before the permissions are granted, so the held
        // replies belong to this dial.
        slowDial(call);
        answerPrompt(call, true);
        // The screen's clock runs on to its next poll of the call list while it dials.
        ChatMediaTest.arrives("等待对方接听…");
        Calls.Call c = call();
        assertEquals("ringing", c.state);
        assertEquals("audio", c.kind);
        assertEquals(chat, c.conversation);
        assertEquals(bob.id, c.callee);
        assertTrue(c.offer.startsWith("v=0"));
        // Ann's candidates are sent after the offer, so they are awaited separately from the
        // ringing state.
        Ui.waitFor("Ann's candidates", () -> !call().callerIce.isEmpty());
        bobAnswers();
        // connectedAt is set by the heartbeat Ann's screen sends once connected, and the call is
        // then active.
        Ui.waitFor("the connected heartbeat", () -> call().connectedAt > 0);
        assertEquals("active", call().state);
    }

    @Test public void videoCallFromAContactCard() throws Exception {
        cameras(org.robolectric.RuntimeEnvironment.getApplication());
        friends();
        startApp();
        Ui.click("联系人");
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitForText("语音 / 视频通话");
        Ui.click("语音 / 视频通话");
        // Item 1 of the contact card's call dialog starts a video call, as the kind asserted below
        // confirms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Ui.waitFor("the call screen", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
        CallActivity call = callScreen();
        answerPrompt(call, true);
        Ui.waitForText("等待对方接听…");
        assertEquals("video", call().kind);
        assertEquals(chat, call().conversation);
        assertTrue(call().offer.contains("m=video"));
        assertEquals(View.VISIBLE, call.localRenderer.getVisibility());
    }

    boolean callScreenStarted() {
        // Drains every started intent, so a later check sees only new starts; it returns true if
        // any of them targets CallActivity.
        for (Intent i; (i = shadowOf(home.get()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CallActivity.class.getName())) return true;
        return false;
    }

    @Test public void noCallFromAGroupOrWhileACallRuns() throws Exception {
        friends();
        // The group is created through a fresh session of Ann's, then Bob writes in it so it shows
        // in her chat list.
        String group = api(backend.signIn(ann.id), "POST", "/chat/conversations",
                "{\"kind\":\"group\",\"title\":\"读书会\",\"members\":[\"" + bob.id + "\"]}").getString("id");
        backend.chat.send(group, bob.id, "大家好");
        startApp();
        Ui.waitForText("读书会");
        Ui.click("读书会");
        Ui.waitFor("the input bar", () -> Ui.find("更多聊天功能") != null);
        Ui.click("更多聊天功能");
        Ui.click("语音通话");
        assertEquals("目前仅支持两位好友之间的语音和视频通话", ShadowToast.getTextOfLatestToast());
        assertFalse(callScreenStarted());

        Ui.click("返回消息列表");
        // The first screen's permission prompt is left unanswered, so nothing is dialled. The
        // second attempt is refused while that screen runs, which is why the backend holds no
        // calls at all.
        callFromChat("语音通话");
        Ui.click("视频通话");
        assertEquals("当前已有通话", ShadowToast.getTextOfLatestToast());
        assertFalse(callScreenStarted());
        assertTrue(backend.calls.calls().isEmpty());
    }

    @Test public void incomingCallRingsAndIsAnswered() throws Exception {
        friends();
        startApp();
        CallActivity call = bobCalls();
        // The ringing screen offers both answer and reject before Ann acts.
        assertEquals(View.VISIBLE, Ui.find("接听").getVisibility());
        assertNotNull(Ui.find("拒绝"));
        Ui.click("接听");
        answerPrompt(call, true);
        Ui.waitFor("Ann's answer", () -> call().state.equals("active"));
        // Ann's answer is stored on the call. Bob's candidate lets her screen connect, and her own
        // candidates are then posted as callee ICE.
        assertTrue(call().answer.startsWith("v=0"));
        api(bobCookie, "POST", "/chat/calls/" + call().id + "/ice", ICE);
        connects();
        Ui.waitFor("Ann's candidates", () -> !call().calleeIce.isEmpty());
    }

    @Test public void incomingCallRejected() throws Exception {
        friends();
        startApp();
        bobCalls();
        Ui.click("拒绝");
        Ui.waitFor("the end", () -> call().state.equals("ended"));
        // Bob sees the rejection reason through his own call list, while Ann's end screen says she
        // rejected a call that never connected.
        assertEquals("对方已拒绝", api(bobCookie, "GET", "/chat/calls", null).getJSONArray("calls").getJSONObject(0).getString("reason"));
        assertTrue(Ui.showsText("已拒绝通话"));
        assertTrue(Ui.showsText("未接通"));
    }

    @Test public void callAnsweredOnAnotherDeviceEndsHereAndAnEndedCallsPushSaysSo() throws Exception {
        friends();
        startApp();
        CallActivity call = bobCalls();
        // A second session for Ann plays her other device. Answering there stops the ringing here,
        // and the screen is closed early so it does not interfere with the push handling below.
        String otherDevice = backend.signIn(ann.id);
        api(otherDevice, "POST", "/chat/calls/" + call().id + "/answer", "{\"answer\":\"" + SDP + "\"}");
        ChatMediaTest.arrives("已在其他设备接听");
        assertFalse(call.isActive());
        closeCallScreen();

        // A push for that call, opened now that it is no longer ringing.
        api(otherDevice, "POST", "/chat/calls/" + call().id + "/end", "{\"reason\":\"hangup\"}");
        // The extras are sent as one JSON string. expiresAt lies a minute ahead, so the push has
        // not expired, and only the ended call state leads the app to say 通话已结束.
        cn.jpush.android.api.NotificationMessage push = new cn.jpush.android.api.NotificationMessage();
        push.notificationExtras = new JSONObject().put("type", "call").put("recipientId", ann.id).put("callId", call().id)
                .put("expiresAt", System.currentTimeMillis() + 60_000).toString();
        new QingPushReceiver().onNotifyMessageOpened(home.get(), push);
        Intent opened = shadowOf(home.get().getApplication()).getNextStartedActivity();
        assertEquals(NativeChatActivity.class.getName(), opened.getComponent().getClassName());
        // The opened push targets NativeChatActivity, and the running home screen receives it as a
        // new intent, which triggers the call lookup.
        home.newIntent(opened);
        Ui.waitFor("the lookup", () -> "通话已结束".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void inCallControlsAndDuration() throws Exception {
        cameras(org.robolectric.RuntimeEnvironment.getApplication());
        friends();
        startApp();
        CallActivity call = callFromChat("视频通话");
        answerPrompt(call, true);
        bobAnswers();
        assertEquals("挂断", call.hangupButton.getText().toString());

        Ui.click("静音");
        // Mute and video toggles switch the session's tracks, and turning video off hides the
        // local preview without removing it from the layout.
        assertFalse(call.session.audioTrack.enabled());
        Ui.click("取消静音");
        assertTrue(call.session.audioTrack.enabled());

        Ui.click("关闭视频");
        assertFalse(call.session.localVideoTrack.enabled());
        assertEquals(View.INVISIBLE, call.localRenderer.getVisibility());
        Ui.click("开启视频");
        assertTrue(call.session.localVideoTrack.enabled());

        // The preview is mirrored for the front camera, and the flip is awaited because the camera
        // switch completes later.
        assertTrue(call.localRenderer.mirrored());
        Ui.click("翻转镜头");
        Ui.waitFor("the back camera", () -> !call.localRenderer.mirrored());

        Ui.click("切换为自己大屏");
        assertTrue(Ui.showsText("对方 · 点击切换"));
        // -1 is MATCH_PARENT: once swapped, Ann's own preview fills the screen.
        assertEquals(-1, call.localRenderer.getLayoutParams().width);

        // 65 seconds on the main looper's clock moves the duration past one minute. The "01:0"
        // prefix accepts 01:05 as well as a few seconds more or less, depending on when counting
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(Ui.showsText("通话中 · 01:0"));
    }

    @Test public void speakerOnAVoiceCall() throws Exception {
        AudioManager audio = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // With both an earpiece and a speaker listed as communication devices, turning the speaker
        // on selects the speaker and turning it off clears the chosen device.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        friends();
        startApp();
        CallActivity call = callFromChat("语音通话");
        answerPrompt(call, true);
        bobAnswers();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Ui.click("扬声器");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertTrue(Ui.showsText("扬声器 已开"));
        Ui.click("扬声器 已开");
        assertNull(audio.getCommunicationDevice());
    }

    @Test public void hangUpThenCallAgainThenHangUpFromTheNotificationAndGoBackToTheChat() throws Exception {
        friends();
        startApp();
        CallActivity call = callFromChat("语音通话");
        answerPrompt(call, true);
        bobAnswers();
        // Hanging up ends the call; Bob's side reads the hang-up reason, and Ann's end screen
        // shows the call duration.
        Ui.click("挂断");
        Ui.waitFor("the end", () -> call().state.equals("ended"));
        assertEquals("对方已挂断", api(bobCookie, "GET", "/chat/calls", null).getJSONArray("calls").getJSONObject(0).getString("reason"));
        assertTrue(Ui.showsText("通话时长"));

        // The same screen instance dials again, so the backend then holds two calls and call()
        // refers to the second.
        callAgain(call);
        answerPrompt(call, true);
        Ui.waitFor("the second call", () -> backend.calls.calls().size() == 2 && call().state.equals("ringing"));
        bobAnswers();
        // The service the call started, as the system runs it: its ongoing notification has 挂断.
        Intent started = null;
        // Keeps only the last started service intent, which is the one from the second call.
        for (Intent i; (i = shadowOf(call.getApplication()).getNextStartedService()) != null; ) started = i;
        assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());
        // The service is run as the system would, so its foreground notification exists. Its first
        // action's saved intent, delivered to a new service instance, hangs up the call.
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("挂断", ongoing.actions[0].title.toString());
        Intent hangUp = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CallForegroundService.class, hangUp).create().startCommand(0, 1);
        Ui.waitFor("the second end", () -> call().state.equals("ended"));
        assertTrue(Ui.showsText("通话时长"));

        Ui.click("返回聊天");
        assertTrue(call.isFinishing());
        // Returning to the chat finishes the call screen and starts an intent carrying the
        // conversation id.
        Intent back = shadowOf(call).getNextStartedActivity();
        assertEquals(chat, back.getStringExtra("callChatId"));
    }

    @Test public void withoutMicrophonePermissionOrWhenDeclinedTheCallEnds() throws Exception {
        friends();
        startApp();
        CallActivity call = callFromChat("语音通话");
        // A denied prompt ends the attempt with the microphone message, before any call is created
        // in the backend.
        answerPrompt(call, false);
        assertTrue(Ui.showsText("需要麦克风权限才能通话，请在系统设置中允许后重试"));
        assertTrue(backend.calls.calls().isEmpty());

        callAgain(call);
        answerPrompt(call, true);
        Ui.waitForText("等待对方接听…");
        // Bob ends the ringing call with the reject reason, and Ann's screen reports it as a
        // rejection.
        api(bobCookie, "POST", "/chat/calls/" + call().id + "/end", "{\"reason\":\"reject\"}");
        ChatMediaTest.arrives("对方已拒绝");
    }
}

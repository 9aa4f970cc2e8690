/*
 * Runs one full-screen audio or video call. onCreate reads the intent extras, builds the view
 * tree, starts the portrait load and requests /chat/me; answering gathers permissions, and then
 * requestConfig, sendAnswer and sendIceCandidates post signalling requests to the /chat/calls
 * endpoints through handler objects built from this activity and an expected request number.
 * requestId acts as a shared generation counter: sendAnswer drops a reply whose number no longer
 * matches, and finishCall bumps it so that in-flight replies are discarded. finishCall releases
 * the session, audio routing, foreground service and timers, then swaps the content to a summary
 * CallScreenView, and the ended flag makes it run only once. The static callActive flag keeps a
 * second instance from starting while one is live.
 */
package cn.cyvenor.qingchat;

import app.capture.TaskDispatcher;

import data.ContactStore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import layout.LayoutChangeListener;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import app.chat.AudioFocusListener;
import app.chat.ImageLoader;
import app.chat.EmptyResultCallback;
import app.chat.EventStreamClient;
import app.chat.CallTicker;
import app.chat.StatusDrawable;
import app.chat.CircleImageView;
import app.chat.ListenerRegistry;
import app.chat.IconTextView;
import app.chat.CallScreenView;
import app.chat.ApiClient;
import app.chat.ChatUtils;
import app.chat.WebRtcCallSession;
import app.chat.CallWindowInsetsListener;
import app.chat.CallControlListener;
import app.chat.ResponseHandler;
import app.chat.ResponseDispatcher2;
import app.chat.CallSignalHandler;
import app.chat.CallActionRunnable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * 全屏通话页。
 */
public final class CallActivity extends ComponentActivity {
    /**
     * Set in onCreate and cleared only in onDestroy when api is non-null. A second instance
     * launched while this is true finishes before creating api, so its onDestroy skips the block
     * and leaves the flag set for the live call.
     */
    public static boolean callActive;
    /**
     * Main-looper handler whose callbacks finishCall and onDestroy remove all at once, so nothing
     * posted here runs after the call ends.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its candidates map and its knownKeys and sentKeys sets are read by sendIceCandidates, and
     * all three are cleared in finishCall.
     */
    public final ContactStore iceCandidates = new ContactStore(9);
    public final CallActionRunnable candidateFlushTask = new CallActionRunnable(this, 5);
    public final CallTicker durationTicker = new CallTicker(this, 0);
    public final CallTicker pollTicker = new CallTicker(this, 1);
    public final CallTicker timeoutTicker = new CallTicker(this, 2);
    public ApiClient api;
    public AudioManager audioManager;
    public ActivityResultLauncher<String[]> permissionLauncher;
    public FrameLayout rootFrame;
    public CallScreenView callView;
    public TextView statusLabel;
    public TextView titleLabel;
    public TextView localHint;
    public TextView switchHint;
    public IconTextView muteButton;
    public IconTextView speakerButton;
    public IconTextView videoOffButton;
    public IconTextView switchCameraButton;
    public IconTextView answerButton;
    public IconTextView hangupButton;
    public WebRtcCallSession session;
    public EventStreamClient rtcClient;
    /**
     * These default to empty strings, and onCreate turns null extras back into defaults, so later
     * equals and isEmpty calls never see null.
     */
    public String owner = "";
    public String conversation = "";
    /**
     * Only ever "audio" or "video"; onCreate maps any other extra value to "audio".
     */
    public String kind = "audio";
    /**
     * Empty for an outgoing call until the server assigns an id. A non-empty value from the
     * "incoming" extra marks the call as incoming.
     */
    public String callId = "";
    public String title = "";
    public boolean incoming;
    public boolean answered;
    public boolean connected;
    public boolean muted;
    public boolean speakerOn;
    public boolean cameraOn = true;
    public boolean frontCamera;
    public boolean localLarge;
    public boolean resumed;
    public boolean audioFocused;
    /**
     * Set once by finishCall. Together with destroyed and isFinishing it drives isActive, which
     * most entry points check first.
     */
    public boolean ended;
    public boolean destroyed;
    public boolean waiting;
    public boolean callListRequested;
    public boolean reconnecting;
    public boolean relationshipQueried;
    public boolean pendingAnswer;
    public boolean pendingConfigRetry;
    /**
     * audioMode and previousSpeakerOn are captured by startAudioSession before it changes routing,
     * and finishCall restores them.
     */
    public int audioMode;
    public boolean previousSpeakerOn;
    /**
     * finishCall subtracts this from SystemClock.elapsedRealtime, so it must be on that same
     * clock.
     */
    public long startTime;
    public long networkLostAt;
    public long serviceLostAt;
    public boolean answerSent;
    public boolean hasRelay;
    public long ringStartTime;
    public long lastPollTime;
    public long nextRelationshipQueryAt;
    public long configRequestTime;
    /**
     * Generation number for call requests. requestConfig increments it, handlers capture it, and
     * finishCall increments it so that late replies no longer match.
     */
    public int requestId;
    public int relationshipRequestId;
    /**
     * Limits sendIceCandidates to one batch per call; finishCall resets it.
     */
    public boolean iceSent;
    public JSONObject config;
    public final ImageLoader portraitLoader = new ImageLoader();
    /**
     * queryRelationship skips an account equal to this value, and finishCall uses it to choose
     * which avatar load to run.
     */
    public String peerPortrait = "";
    public String peerName = "";
    public String previewPortrait = "";
    public String peerAvatarUrl = "";
    public Ringtone ringtone;
    public AudioFocusRequest focusRequest;
    public FrameLayout avatarContainer;
    public CircleImageView portraitView;
    public LinearLayout audioPanel;
    public SurfaceViewRenderer remoteRenderer;
    public SurfaceViewRenderer localRenderer;
    public View scrim;
    public LinearLayout buttonRow;
    public FrameLayout videoArea;
    public TextView titleView;

    /**
     * Does not set an "incoming" extra, so calls started here are always outgoing in onCreate.
     */
    public static void launch(final Context context, final String owner,
                              final String conversation, final String title, final String kind,
                              final String portraitPreview, final String portraitPeer) {
        final Intent intent = new Intent(context, CallActivity.class)
                .putExtra("owner", owner)
                .putExtra("conversation", conversation)
                .putExtra("title", title)
                .putExtra("kind", kind);
        // 只在预览足够小时随 Intent 传递。
        if (portraitPreview != null && portraitPreview.length() <= 250_000) {
            intent.putExtra("portraitPreview", portraitPreview);
        }
        // Put even when null; onCreate turns a null value into an empty URL.
        intent.putExtra("portraitPeer", portraitPeer);
        context.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A duplicate launch closes at once without touching api, so its onDestroy leaves the live
        // call's state alone.
        if (callActive) {
            finish();
            return;
        }
        callActive = true;
        api = new ApiClient();
        audioManager = getSystemService(AudioManager.class);
        // Registered in onCreate because activity result launchers have to be registered before
        // the activity is started.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new CallWindowInsetsListener(this, 2));
        owner = getIntent().getStringExtra("owner");
        if (owner == null) owner = "";
        conversation = getIntent().getStringExtra("conversation");
        if (conversation == null) conversation = "";
        kind = "video".equals(getIntent().getStringExtra("kind")) ? "video" : "audio";
        title = getIntent().getStringExtra("title");
        if (title == null) title = "期聊通话";
        callId = getIntent().getStringExtra("incoming");
        if (callId == null) callId = "";
        // A call is incoming exactly when the "incoming" extra carried a non-empty call id.
        incoming = !callId.isEmpty();
        // Must run before the portrait load below, because portraitView is created inside buildUi.
        buildUi();
        final String portraitPreview = getIntent().getStringExtra("portraitPreview");
        final String portraitPeer = getIntent().getStringExtra("portraitPeer");
        peerAvatarUrl = portraitPeer == null ? "" : portraitPeer;
        // Portraits load only for outgoing calls. The preview string is tried first with
        // peerAvatarUrl as the fallback; without a preview, only the URL is used.
        if (!incoming && portraitPreview != null && !portraitPreview.isEmpty()) {
            previewPortrait = portraitPreview;
            portraitLoader.loadImage(this.portraitView, portraitPreview, peerAvatarUrl, 256);
        } else if (!incoming && !peerAvatarUrl.isEmpty()) {
            portraitLoader.loadImage(this.portraitView, "", peerAvatarUrl, 256);
        }
        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this, 1));
        // A recreated instance cannot resume the old call, so it ends right away with a message
        // instead of fetching /chat/me.
        if (savedInstanceState != null) {
            finishCall("通话页面已恢复，请重新拨打");
        } else {
            api.get("/chat/me", new ResponseHandler(2, this));
        }
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // A pending config retry takes priority over a pending answer, and each flag is cleared
        // before its action, so at most one runs per resume.
        if (pendingConfigRetry && isActive()) {
            pendingConfigRetry = false;
            requestConfig();
        } else if (pendingAnswer && isActive()) {
            pendingAnswer = false;
            acceptCall();
        }
    }

    @Override public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override public final void onDestroy() {
        if (api != null) {
            // The server is told about the end only when finishCall has not run yet and an id
            // exists. An unanswered incoming call reports "reject", and everything else reports
            // "hangup".
            if (!ended && !callId.isEmpty()) {
                api.post("POST", ChatUtils.concat(new StringBuilder("/chat/calls/"), callId, "/end"),
                        ApiClient.jsonOf("reason", incoming && !answered ? "reject" : "hangup"),
                        new EmptyResultCallback(0));
            }
            // Does nothing when the call has already ended, and otherwise releases media, audio
            // and the service before the flags below are set.
            finishCall("通话已结束");
            destroyed = true;
            mainHandler.removeCallbacksAndMessages(null);
            final ApiClient client = api;
            // A new Handler is used because mainHandler was just cleared. After 45,000 ms it runs
            // a TaskDispatcher holding the same client.
            new Handler(Looper.getMainLooper()).postDelayed(new TaskDispatcher(13, client), 45_000L);
            portraitLoader.close();
            callActive = false;
        }
        super.onDestroy();
    }

    /**
     * When not resumed, it undoes answered and shows the answer button again so the user can
     * retry; onResume uses pendingConfigRetry for the same retry.
     */
    public final void requestConfig() {
        if (!isActive()) return;
        if (!resumed) {
            answered = false;
            statusLabel.setText("请回到应用后重试接听");
            answerButton.setVisibility(View.VISIBLE);
            return;
        }
        // Each config request starts a new generation, so a reply to an earlier request no longer
        // matches requestId.
        final int expected = ++requestId;
        configRequestTime = SystemClock.elapsedRealtime();
        api.get("/chat/calls/config", new CallSignalHandler(this, expected, 2));
    }

    /**
     * rootFrame stacks remoteRenderer, localRenderer, scrim, root and switchHint in that order, so
     * later views draw above earlier ones.
     */
    public final void buildUi() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
        final GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        background.setColors(new int[]{0xff276c58, 0xff003c31});
        background.setGradientCenter(.5f, .28f);
        background.setGradientRadius(dp(370));
        root.setBackground(background);
        rootFrame = new FrameLayout(this);
        // The radial gradient moves to rootFrame and root becomes transparent, so the renderers
        // beneath root show through the controls.
        rootFrame.setBackground(root.getBackground());
        root.setBackgroundColor(0);
        setContentView(rootFrame);
        // Draws edge to edge; the insets listener on root handles the system bar areas.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, new CallWindowInsetsListener(this, 0));
        final Window window = getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        final Window window1 = getWindow();
        new WindowInsetsControllerCompat(window1, window1.getDecorView()).setAppearanceLightNavigationBars(false);
        // Kept on for the length of the call; finishCall clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        // The 44 dp blank views on both sides keep the weighted title centred in the row.
        topRow.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(44)));
        titleView = createTextView(16, "video".equals(kind) ? "视频通话" : "语音通话");
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xffc9e4d8);
        topRow.addView(titleView, new LinearLayout.LayoutParams(0, dp(44), 1f));
        topRow.addView(new View(this), new LinearLayout.LayoutParams(dp(44), 1));
        root.addView(topRow);

        titleLabel = createTextView(26, title); titleLabel.setGravity(Gravity.CENTER); titleLabel.setTypeface(null, Typeface.BOLD);
        statusLabel = createTextView(16, "正在连接通话服务…"); statusLabel.setTextColor(0xffb5d7c6); statusLabel.setGravity(Gravity.CENTER);
        videoArea = new FrameLayout(this); audioPanel = new LinearLayout(this); audioPanel.setOrientation(LinearLayout.VERTICAL);
        audioPanel.setGravity(Gravity.CENTER_HORIZONTAL); audioPanel.setPadding(0, dp(40), 0, 0);
        avatarContainer = new FrameLayout(this);
        avatarContainer.setBackground(new StatusDrawable(this));
        portraitView = new CircleImageView(this, false, 14);
        portraitView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final GradientDrawable portraitBackground = ChatUtils.solidDrawable(0xff477e6c);
        portraitBackground.setCornerRadius(dp(24));
        portraitView.setBackground(portraitBackground);
        avatarContainer.addView(portraitView, new FrameLayout.LayoutParams(dp(90), dp(90), Gravity.CENTER));
        audioPanel.addView(avatarContainer, new LinearLayout.LayoutParams(dp(210), dp(186)));
        audioPanel.addView(titleLabel, new LinearLayout.LayoutParams(-1, dp(48))); audioPanel.addView(statusLabel, new LinearLayout.LayoutParams(-1, dp(56)));
        videoArea.addView(audioPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Both renderers stay hidden until updateLayoutForMode or other call code shows them;
        // finishCall hides them again.
        remoteRenderer = new SurfaceViewRenderer(this); localRenderer = new SurfaceViewRenderer(this); remoteRenderer.setVisibility(View.GONE); localRenderer.setVisibility(View.GONE);
        rootFrame.addView(remoteRenderer, new FrameLayout.LayoutParams(-1, -1));
        final FrameLayout.LayoutParams local = new FrameLayout.LayoutParams(dp(100), dp(140), Gravity.TOP | Gravity.END);
        rootFrame.addView(localRenderer, local);
        scrim = new View(this); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88000000, 0x08000000, 0xbb000000}));
        scrim.setVisibility(View.GONE); rootFrame.addView(scrim, new FrameLayout.LayoutParams(-1, -1)); rootFrame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Weight 1 with zero height gives videoArea all the space left between the header and the
        // controls. updateLayoutForMode reads its height and top for the large video.
        root.addView(videoArea, new LinearLayout.LayoutParams(-1, 0, 1f));
        videoArea.addOnLayoutChangeListener(new LayoutChangeListener(1, this));

        localHint = createTextView(12, "你的画面"); localHint.setGravity(Gravity.CENTER); localHint.setVisibility(View.GONE); root.addView(localHint, new LinearLayout.LayoutParams(-1, dp(28)));
        buttonRow = new LinearLayout(this); buttonRow.setGravity(Gravity.CENTER);
        muteButton = createControlButton(buttonRow, "静音", new CallControlListener(this, 0));
        speakerButton = createControlButton(buttonRow, "扬声器", new CallControlListener(this, 1));
        videoOffButton = createControlButton(buttonRow, "关闭视频", new CallControlListener(this, 2));
        switchCameraButton = createControlButton(buttonRow, "翻转镜头", new CallControlListener(this, 3));
        // The in-call controls start hidden, and finishCall hides them again.
        buttonRow.setVisibility(View.GONE); root.addView(buttonRow, new LinearLayout.LayoutParams(-1, dp(110)));

        LinearLayout bottom = new LinearLayout(this); bottom.setGravity(Gravity.CENTER);
        // The answer button starts hidden; acceptCall and finishCall also hide it.
        answerButton = createControlButton(bottom, "接听", new CallControlListener(this, 4)); answerButton.setVisibility(View.GONE);
        hangupButton = createControlButton(bottom, "取消呼叫", new CallControlListener(this, 5)); root.addView(bottom, new LinearLayout.LayoutParams(-1, dp(120)));
        // 视频通话中点击切换大小窗的提示。
        switchHint = createTextView(12, "点击切换"); switchHint.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        switchHint.setPadding(0, 0, 0, dp(6)); switchHint.setVisibility(View.GONE); switchHint.setOnClickListener(new CallControlListener(this, 6));
        rootFrame.addView(switchHint);
    }

    /**
     * The icon role is chosen by exact label match, and any unmatched label gets "camera", for
     * example "关闭视频". Renaming a label therefore changes its icon. Each button takes an equal
     * weighted share of the row.
     */
    public final IconTextView createControlButton(final LinearLayout row, final String label,
                                                  final View.OnClickListener listener) {
        final String role = label.equals("静音") ? "mute" : label.equals("扬声器") ? "speaker"
                : label.equals("接听") ? "answer" : label.equals("取消呼叫") ? "end"
                : label.equals("翻转镜头") ? "switch" : "camera";
        final IconTextView button = new IconTextView(this, role);
        button.setText(label);
        button.setOnClickListener(listener);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(110), 1f);
        params.setMargins(dp(4), 0, dp(4), 0); row.addView(button, params); return button;
    }

    /**
     * A second tap after answering does nothing. While paused it only shows a hint and leaves
     * answered false, so the user can try again.
     */
    public final void acceptCall() {
        if (!isActive() || answered) return;
        if (!resumed) {
            statusLabel.setText("请返回应用后接听");
            return;
        }
        answered = true;
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        answerButton.setVisibility(View.GONE);
        hangupButton.setText("取消呼叫");
        statusLabel.setText("正在准备通话…");
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if ("video".equals(kind)) permissions.add(Manifest.permission.CAMERA);
        // The notification permission is asked for on API 33 and later, but hasPermissions does
        // not check it, so granted audio and camera skip the request entirely.
        if (Build.VERSION.SDK_INT >= 33) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        if (hasPermissions()) {
            requestConfig();
            return;
        }
        // The permission result goes to the callback registered in onCreate, not back into this
        // method.
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    /**
     * Requires RECORD_AUDIO always, and CAMERA only for video calls.
     */
    public final boolean hasPermissions() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (!"video".equals(kind) || checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A reply from an older generation is ignored. An incoming call posts the string as its answer
     * to /chat/calls/{id}/answer, while an outgoing call creates the call at /chat/calls with the
     * same string as the offer.
     */
    public final void sendAnswer(final int expected, final String answer) {
        if (!isActive() || expected != requestId) return;
        final String path = incoming ? ChatUtils.concat(new StringBuilder("/chat/calls/"), callId, "/answer") : "/chat/calls";
        final JSONObject body = incoming ? ApiClient.jsonOf("answer", answer) : ApiClient.jsonOf("conversation", conversation, "kind", kind, "offer", answer);
        api.post("POST", path, body, new CallSignalHandler(this, expected, 1));
    }

    /**
     * Sends only when config marks the call as owned, an id exists, and no batch has gone out yet.
     */
    public final void sendIceCandidates() {
        if (!isActive() || iceSent || config == null || !config.optBoolean("owned") || callId.isEmpty()) return;
        final ContactStore iceCandidates = this.iceCandidates;
        final JSONArray array = new JSONArray();
        // The LinkedHashMap keeps insertion order, so the batch holds the first 32 candidates
        // gathered. With 40 gathered, candidates 33 to 40 are not sent here.
        for (JSONObject candidate : ((LinkedHashMap<?, JSONObject>) iceCandidates.candidates).values()) {
            array.put(candidate);
            if (array.length() == 32) break;
        }
        // An empty batch returns before iceSent is set, so a later call can still send once
        // candidates exist.
        if (array.length() == 0) return;
        final int expected = requestId; iceSent = true;
        api.post("POST", ChatUtils.concat(new StringBuilder("/chat/calls/"), callId, "/ice"),
                ApiClient.jsonOf("candidates", array), new ResponseDispatcher2(this, expected, array, 0));
    }

    /**
     * Skips empty accounts, the owner, the current peer, any second query, and any query before
     * nextRelationshipQueryAt. Setting relationshipQueried before the request lets only one be in
     * flight.
     */
    public final void queryRelationship(final String account) {
        if (!account.isEmpty() && !account.equals(owner) && !account.equals(peerPortrait) && !relationshipQueried
                && SystemClock.elapsedRealtime() >= nextRelationshipQueryAt) {
            relationshipQueried = true;
            final int expected = ++relationshipRequestId;
            api.get("/chat/relationships/" + Uri.encode(account), new ResponseDispatcher2(this, expected, account, 1));
        }
    }

    /**
     * Queries whichever party is not the owner. When the owner is neither caller nor callee,
     * nothing happens. When the owner is both, the callee equals owner and queryRelationship skips
     * it.
     */
    public final void onCallEvent(final JSONObject call) {
        final String caller = call.optString("caller");
        final String callee = call.optString("callee");
        if (owner.equals(caller)) {
            queryRelationship(callee);
            return;
        }
        if (owner.equals(callee)) {
            queryRelationship(caller);
        }
    }

    public final void loadCalls() {
        // An outgoing call has no id until POST /chat/calls replies. A list fetched before then
        // may not hold the call yet, and its reply would be read as the call's end.
        if (callId.isEmpty()) return;
        // Fetched once per call; waiting is cleared as the request goes out.
        if (!callListRequested && isActive()) {
            callListRequested = true;
            waiting = false;
            final int expected = requestId;
            api.get("/chat/calls", new CallSignalHandler(this, expected, 0));
        }
    }

    /**
     * The previous mode and speaker state are saved before anything changes. A refused focus
     * request throws before audioFocused is set, so finishCall does not restore state it never
     * changed.
     */
    public final void startAudioSession() {
        audioMode = audioManager.getMode();
        previousSpeakerOn = audioManager.isSpeakerphoneOn();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(new AudioFocusListener(0, this)).build();
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new IllegalStateException("无法获取通话音频");
        }
        audioFocused = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Video calls start on the loudspeaker, and audio calls start on the default route.
        setSpeaker("video".equals(kind));
    }

    /**
     * On Android S and later, enabling routes to the built-in speaker among the communication
     * devices. A missing or refused device throws into the toast path, which leaves speakerOn and
     * the button unchanged.
     */
    public final void setSpeaker(final boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (enabled) {
                    AudioDeviceInfo found = null;
                    for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { found = device; break; }
                    }
                    if (found == null || !audioManager.setCommunicationDevice(found)) {
                        throw new IllegalStateException();
                    }
                } else {
                    audioManager.clearCommunicationDevice();
                }
            } else {
                audioManager.setSpeakerphoneOn(enabled);
            }
            speakerOn = enabled;
            speakerButton.setText(enabled ? "扬声器 已开" : "扬声器");
            speakerButton.setSelected(speakerOn);
        } catch (Exception failure) {
            Toast.makeText(this, "无法切换音频输出", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tears down the screen first and then posts the end with the captured id. Because ended is
     * now set, onDestroy will not post a second end.
     */
    public final void endWithReason(final String reason, final String status) {
        if (!isActive()) return;
        final String id = callId; finishCall(status);
        if (!id.isEmpty()) {
            api.post("POST", ChatUtils.concat("/chat/calls/", id, "/end"),
                    ApiClient.jsonOf("reason", reason), new EmptyResultCallback(0));
        }
    }

    /**
     * Runs only once: the ended flag makes later calls from onDestroy or endWithReason return at
     * once.
     */
    public final void finishCall(final String status) {
        if (ended) return; ended = true;
        if (rtcClient != null) { rtcClient.close(); rtcClient = null; }
        waiting = false;
        ((LinkedHashMap<?, ?>) iceCandidates.candidates).clear();
        ((HashSet<?>) iceCandidates.knownKeys).clear();
        ((HashSet<?>) iceCandidates.sentKeys).clear();
        // Bumping requestId invalidates every handler holding the old number. For example, a
        // config reply for generation 3 is ignored once this sets 4.
        iceSent = false; requestId++;
        mainHandler.removeCallbacksAndMessages(null);
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        if (session != null) { session.close(); session = null; }
        // The service's hangup hook is cleared before the service is stopped, so it cannot call
        // back into this finished screen.
        CallForegroundService.hangupCallback = null;
        stopService(new Intent(this, CallForegroundService.class));
        // Audio routing is restored only when startAudioSession actually took focus.
        if (audioFocused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice();
            else audioManager.setSpeakerphoneOn(previousSpeakerOn);
            audioManager.setMode(audioMode);
            audioManager.abandonAudioFocusRequest(focusRequest);
            audioFocused = false;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        remoteRenderer.setVisibility(View.GONE); localRenderer.setVisibility(View.GONE);
        buttonRow.setVisibility(View.GONE); answerButton.setVisibility(View.GONE);
        // The duration is in whole seconds. For example, startTime 10,000 ms and now 75,400 ms
        // gives 65 for formatDuration, while an unconnected call shows "未接通".
        statusLabel.setText(status + (connected
                ? "\n通话时长 " + ChatUtils.formatDuration((SystemClock.elapsedRealtime() - startTime) / 1000L) : "\n未接通"));
        hangupButton.setText("关闭"); localHint.setVisibility(View.GONE); avatarContainer.setVisibility(View.VISIBLE); titleLabel.setVisibility(View.VISIBLE); switchHint.setVisibility(View.GONE);
        final boolean video = "video".equals(kind);
        // Shows the peer name when known and otherwise the screen title, with the same duration
        // value as the status text.
        callView = new CallScreenView(this, video, peerName.isEmpty() ? title : peerName, connected,
                connected ? (SystemClock.elapsedRealtime() - startTime) / 1000L : 0L, status,
                new CallActionRunnable(this, 0), new CallActionRunnable(this, 1));
        if (!peerPortrait.isEmpty()) portraitLoader.loadSmall(callView.avatarView, previewPortrait, peerPortrait);
        else portraitLoader.loadIntoView(callView.avatarView, previewPortrait, 256, false);
        // A portrait already shown on the call screen replaces the result of the fresh load.
        if (portraitView.getDrawable() != null) callView.avatarView.setImageDrawable(portraitView.getDrawable());
        // Calling again needs a conversation, so the button is disabled and dimmed to 0.45 alpha
        // without one.
        callView.callAgainButton.setEnabled(!conversation.isEmpty());
        callView.callAgainButton.setAlpha(conversation.isEmpty() ? .45f : 1f);
        // Replaces the whole call layout, yet the old views stay reachable through their fields,
        // so later updates to them do not crash.
        setContentView(callView);
        ViewCompat.setOnApplyWindowInsetsListener(callView, new CallWindowInsetsListener(this, 1));
        final Window window = getWindow();
        // Light bar icons are used for the video summary and dark ones for audio.
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(video);
        final Window window1 = getWindow();
        new WindowInsetsControllerCompat(window1, window1.getDecorView()).setAppearanceLightNavigationBars(video);
    }

    /**
     * While connected and localLarge, the local picture takes the large slot and the remote one
     * the small slot; otherwise the remote picture is large.
     */
    public final void updateLayoutForMode() {
        final boolean video = "video".equals(kind);
        speakerButton.setVisibility(video ? View.GONE : View.VISIBLE);
        localHint.setVisibility(video ? View.VISIBLE : View.GONE); scrim.setVisibility(video && !connected ? View.VISIBLE : View.GONE);
        if (switchHint != null) switchHint.setVisibility(video && connected ? View.VISIBLE : View.GONE);
        if (!video) return;
        final SurfaceViewRenderer largeView = connected && localLarge ? localRenderer : remoteRenderer;
        final SurfaceViewRenderer smallView = connected && localLarge ? remoteRenderer : localRenderer;
        final FrameLayout.LayoutParams largeLayout = new FrameLayout.LayoutParams(-1, -1);
        // Once videoArea has been laid out, the large video matches its height and top, and before
        // that it fills the frame.
        if (connected && videoArea.getHeight() > 0) { largeLayout.height = videoArea.getHeight(); largeLayout.topMargin = videoArea.getTop(); }
        final FrameLayout.LayoutParams smallLayout = new FrameLayout.LayoutParams(dp(96), dp(136), Gravity.TOP | Gravity.END);
        smallLayout.topMargin = dp(90); smallLayout.rightMargin = dp(16);
        if (connected) {
            largeView.setLayoutParams(largeLayout); smallView.setLayoutParams(smallLayout);
            // Only the small window is a media overlay, so it draws over the large surface.
            largeView.setZOrderMediaOverlay(false); smallView.setZOrderMediaOverlay(true);
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
            // Before connecting, the local preview fills the screen with aspect fill, and the
            // remote renderer is hidden below.
            localRenderer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1)); localRenderer.setZOrderMediaOverlay(true);
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }
        remoteRenderer.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (switchHint != null) {
            // The hint uses the same 96 by 136 dp box, 90 dp from the top and 16 dp from the
            // right, so it sits exactly over the small window.
            final FrameLayout.LayoutParams hintLayout = new FrameLayout.LayoutParams(dp(96), dp(136), Gravity.TOP | Gravity.END);
            hintLayout.topMargin = dp(90); hintLayout.rightMargin = dp(16);
            switchHint.setLayoutParams(hintLayout);
            // Names who is in the small window: with localLarge the small window shows the peer,
            // so the text reads "对方".
            switchHint.setText(localLarge ? "对方 · 点击切换" : "我 · 点击切换");
            switchHint.setContentDescription(localLarge ? "切换为对方大屏" : "切换为自己大屏");
        }
        localHint.setText(connected ? (localLarge ? "自己大屏" : "对方大屏") + " · 点击小窗切换"
                : (cameraOn ? "你的画面" : "摄像头已关闭"));
        audioPanel.setPadding(0, dp(connected ? 0 : 6), 0, 0);
        avatarContainer.setVisibility(connected ? View.GONE : View.VISIBLE); titleLabel.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    /**
     * False once the call has ended, the activity is destroyed, or it is finishing.
     */
    public final boolean isActive() { return !ended && !destroyed && !isFinishing(); }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(20) gives 55.
     */
    public final int dp(final int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * White text, with its size given in sp.
     */
    public final TextView createTextView(final int size, final String text) {
        final TextView view = new TextView(this); view.setText(text); view.setTextColor(Color.WHITE);
        view.setTextSize(size); return view;
    }
}

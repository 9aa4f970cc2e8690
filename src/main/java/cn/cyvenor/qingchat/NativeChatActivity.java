package cn.cyvenor.qingchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.lifecycle.f_2;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.CaptureInsetsCallback;

import app.chat.AccountSwitchDialog;
import app.chat.ActionClickListener3;
import app.chat.ActionConsumer;
import app.chat.ApiClient;
import app.chat.AppUpdateManager;
import app.chat.AudioPlayer;
import app.chat.CacheLoadTask;
import app.chat.CancelDispatchListener;
import app.chat.ChatActionClickListener;
import app.chat.ChatActionClickListener2;
import app.chat.ChatActionConsumer;
import app.chat.ChatMenuClickListener2;
import app.chat.ChatActionRunnable;
import app.chat.ChatActiveCheck;
import app.chat.ChatAdapter;
import app.chat.ChatArchivePanel;
import app.chat.ChatCallback;
import app.chat.ChatDialogClickListener;
import app.chat.ChatDialogClickListener2;
import app.chat.ChatDialogManager;
import app.chat.ChatDividerDecoration;
import app.chat.ChatHomeView;
import app.chat.ChatLoadCallback;
import app.chat.ChatLoadingView;
import app.chat.ChatResultConsumer;
import app.chat.ChatResultHandler;
import app.chat.ChatSettingsPanel;
import app.chat.ChatStateCondition;
import app.chat.ChatTask;
import app.chat.SessionCookieTask;
import app.chat.SessionActiveCheck;
import app.chat.ChatUtils;
import app.chat.ChangeWatcher;
import app.chat.CheckinView;
import app.chat.CircleImageView;
import app.chat.ClickListener;
import app.chat.ClickListener2;
import app.chat.ActionClickListener5;
import app.chat.ComposingIndicator;
import app.chat.ContactsPanel;
import app.chat.ConversationMenuListener;
import app.chat.DialogChoiceListener;
import app.chat.DialogClickListener;
import app.chat.DismissClickListener2;
import app.chat.DismissListener;
import app.chat.DismissOnClickListener;
import app.chat.EmojiRenderer;
import app.chat.EmojiPickerView;
import app.chat.EmptyResultCallback;
import app.chat.EncryptedFileCache;
import app.chat.EventStreamClient;
import app.chat.FileDownloadDialog;
import app.chat.ChatPayloadTask;
import app.chat.FileSaver;
import app.chat.ChatActionRunnable2;
import app.chat.ForwardDialog;
import app.chat.FriendAddView;
import app.chat.GroupAnnouncementPanel;
import app.chat.GroupCreateDialog;
import app.chat.GroupInfoPage;
import app.chat.GroupPairBuilder;
import app.chat.HttpStatusException;
import app.chat.IconView;
import app.chat.IconView2;
import app.chat.IdGenerator;
import app.chat.ImageLoader;
import app.chat.ImageUploadTask;
import app.chat.ItemFilter;
import app.chat.JsonResponseHandler;
import app.chat.LinkSpan;
import app.chat.ListResultCallback;
import app.chat.LiveRoomCard;
import app.chat.MapCache;
import app.chat.MarketPanel;
import app.chat.MessageActionConsumer;
import app.chat.MessageCallback;
import app.chat.MessageLoadCallback;
import app.chat.MessageSendCallback;
import app.chat.MessageSendCallback2;
import app.chat.MomentsView;
import app.chat.DialogClickListener2;
import app.chat.NativeChatConsumer;
import app.chat.NetworkErrorView;
import app.chat.PendingBadgeView;
import app.chat.PendingRunnable;
import app.chat.PresenceRunnable;
import app.chat.ProfileView;
import app.chat.RefreshTask;
import app.chat.RenderTimingSampler;
import app.chat.MultiCallback;
import app.chat.ResponseDispatcher;
import app.chat.ResponseHandler;
import app.chat.ResponseHandler2;
import app.chat.ActionConsumer3;
import app.chat.ResultDispatcher;
import app.chat.RunnableTask;
import app.chat.SavedAccountStore;
import app.chat.SeekBarListener;
import app.chat.SendMessageCallback;
import app.chat.SendRetryCallback;
import app.capture.SendRequest;
import app.chat.ActionResultCallback;
import app.chat.SessionMatchCondition;
import app.chat.StyledScrollView;
import app.chat.SyncState;
import app.capture.TaskDispatcher;
import app.chat.TextureListener;
import app.chat.TipPresenter;
import app.chat.GenericCallback;
import app.chat.TradePanel;
import app.chat.RecordType;
import app.chat.TriangleView;
import app.chat.UserSession;
import app.chat.UiTask;
import app.chat.PlaybackTask;
import app.chat.VideoPlayer;
import app.chat.VoiceRecordTouchListener;
import app.chat.VoiceRecorder;
import app.chat.ZoomableImageView;

import app.chat.widget.ChatScrollListener;
import app.chat.widget.MomentsAdapter;

import app.media.TaskRunnable;
import app.media.Releasable;
import app.media.SortComparator;

import drawable.DismissClickListener;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import androidx.core.view.WindowCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.journeyapps.barcodescanner.ScanOptions;

import app.chat.JsonResultRunnable;
import layout.LayoutChangeListener;

import com.journeyapps.barcodescanner.ScanContract;

@SuppressWarnings("all")
public final class NativeChatActivity extends ComponentActivity {
    /**
     * Written into roleFilter by updateServiceRole when the signed-in user stops being a service
     * agent while the service-case filter (3) is selected.
     */
    public static final int ZERO = 0;
    /**
     * Created in onCreate. showLoginPage hands it to a TaskDispatcher on ioExecutor, so that task
     * runs after any draft or cache writes already queued on the same single thread.
     */
    public EncryptedFileCache syncWorker;
    public int retryCount;
    public String pendingExchange;
    public ImageLoader mediaLoader;
    /**
     * Bumped by each loadContacts call and passed to ChatLoadCallback together with the panel that
     * was current at that moment, so each contacts response carries the sequence of the request
     * that asked for it.
     */
    public int contactsRequestSeq;
    /**
     * Set when loadMessages is called while a load for the same request and session generation is
     * still active, so the call is remembered instead of started. Cleared as soon as a load
     * actually starts.
     */
    public boolean pendingLoadAfterRefresh;
    public ActivityResultLauncher pickFileLauncher;
    public FileSaver fileSaver;
    public boolean pendingRestore;
    public ActivityResultLauncher captureLauncher;
    public VideoPlayer audioController;
    /**
     * Incremented by sendMessage, updateLocalMessage, applyMessageAction and
     * applyConversationAction. loadMessages and the cache task started by openConversation capture
     * its value at request time.
     */
    public long eventSeq;
    public AppUpdateManager appUpdateManager;
    /**
     * loadMessages and loadFriendRequests capture this value. syncState stores it so that a second
     * load in the same round can be recognised and held back.
     */
    public int requestGeneration;
    public EventStreamClient eventStream;
    /**
     * Open-chat generation, bumped by openConversation, showLoginPage and onDestroy. forwardNext
     * and applyBatchAction stop once the value they were started with no longer matches.
     * loadMessages and several panels receive it as well.
     */
    public int sessionGeneration;
    public ActivityResultLauncher mediaLauncher;
    public EventStreamClient fallbackStream;
    public int actionCount;
    public TipPresenter tipPresenter;
    /**
     * Highest seq already reported read for the open conversation. openConversation resets it to
     * 0, and markRead posts only a larger one. Example: after reporting 42, a list whose top seq
     * is still 42 sends nothing.
     */
    public long lastReadSeq;
    public long conversationsRequestId;
    public int pendingSequence;
    public int pageIndex;
    /**
     * User and conversation a picker or permission request was started for, so its result is
     * dropped once another chat is open: photos and captures (owner), files (context), location
     * and the microphone.
     */
    public String ownerUserId = "";
    public String ownerConversationId = "";
    public String contextUserId = "";
    public String contextConversationId = "";
    public String locationUserId = "";
    public String locationConversationId = "";
    public String voiceConversationId = "";
    /**
     * Receives the image picked through contactLauncher; taken once by the result handler.
     */
    public Consumer uriCallback;
    public final ChatActionRunnable reloadRunnable = new ChatActionRunnable(this, 22);
    /**
     * Set while a reload after a realtime change is queued, so a burst of changes reloads once.
     */
    public boolean refreshScheduled;
    public int presenceRequestId;
    public LinearLayout rootLayout;
    /**
     * onPause increments it and sends the new value as "version" with each inactive presence
     * report.
     */
    public long presenceVersion;
    public Uri captureUri;
    public LinearLayout contentColumn;
    public LinearLayout bottomBar;
    public File captureFile;
    public LinearLayout headerBar;
    public boolean captureStarted;
    public TextView titleView;
    public boolean captureVideo;
    public TextView subtitleView;
    public TextView errorView;
    /**
     * Built hidden by openConversation, and hidden again by scrollToLatest.
     */
    public TextView scrollToLatestButton;
    public FrameLayout voiceToggle;
    public ActivityResultLauncher notificationPermissionLauncher;
    public TextView loadEarlierButton;
    public JSONObject replyTarget;
    public ActivityResultLauncher qrLauncher;
    public ChatHomeView homeView;
    public ChatArchivePanel archivePanel;
    public TextView replyPreview;
    public ActivityResultLauncher groupLauncher;
    /**
     * Chat-list filter read by renderConversationList. 0 shows all, 1 shows groups, and 2 shows
     * conversations whose preview holds a live-room link. 3 shows service cases, but only for
     * service agents. Any other value, or 3 for a user who is not an agent, matches nothing.
     */
    public int roleFilter;
    public ChatSettingsPanel settingsPanel;
    public TextView selectionLabel;
    public ActivityResultLauncher permissionLauncher;
    /**
     * Friend-request count for the contacts badge. addBottomBar copies it into each new badge, and
     * showLoginPage zeroes it.
     */
    public int friendRequestCount;
    public FileDownloadDialog downloadDialog;
    public LinearLayout selectionBar;
    public int contactsGeneration;
    public FriendAddView friendAddView;
    public LinearLayout voiceBar;
    public MarketPanel marketPanel;
    public GroupCreateDialog groupCreateDialog;
    public Dialog previewDialog;
    public TradePanel tradePanel;
    public FrameLayout plusButton;
    public PopupWindow messagePopup;
    public ActivityResultLauncher pickImageLauncher;
    public PendingBadgeView badgeView;
    /**
     * Which top-level page is built: 0 chat list, 1 contacts, 2 moments, 3 profile, 4 trade.
     * renderConversationList works only when it is 0.
     */
    public int tabMode;
    public ForwardDialog forwardDialog;
    public MomentsView momentsDialog;
    public ContactsPanel contactPicker;
    public PopupWindow menuPopup;
    public AlertDialog alertDialogHolder;
    public ChatDialogManager dialogManager;
    public EditText inputField;
    /**
     * True while messages are being picked for a batch action. Taps on message rows then toggle
     * selection instead of opening the menu, and updateSelectionUi swaps the input bar for the
     * selection bar.
     */
    public boolean selectionMode;
    public String pendingConv;
    public ChatDialogManager relationshipDialog;
    /**
     * True while applyBatchAction walks the selection. toggleSelection ignores taps meanwhile, and
     * the selection label shows its processing text.
     */
    public boolean processingSelection;
    public MomentsView momentsView;
    public MomentsView pendingMoments;
    public AlertDialog pendingDialog;
    public String pendingUserId;
    public ProfileView profileView;
    public ActivityResultLauncher launcher;
    public ProfileView profileSheet;
    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public int pageGeneration;
    public ChatAdapter chatAdapter;
    public AccountSwitchDialog accountSwitchDialog;
    public JSONObject currentUser;
    /**
     * Set by reauthenticate while an account switch runs. refreshMe, loadMessages,
     * loadFriendRequests and the rebuilding part of showLoginPage do nothing while it is set.
     */
    public boolean busy;
    public JSONObject currentConversation;
    public ActivityResultLauncher contactLauncher;
    public Consumer pendingConsumer;
    public LinearLayout attachPanelLayout;
    public LinearLayout filterTabs;
    public GroupAnnouncementPanel groupAnnouncement;
    /** Whether the open group shows member names (the group's showNames), as the rows were last drawn. */
    public boolean showMemberNames = true;
    public GroupInfoPage groupInfo;
    /**
     * Set in onResume and cleared in onPause and onDestroy. Loads, read reports, friend requests
     * and the typing watch start only while it is true.
     */
    public boolean resumed;
    public boolean unreadOnly;
    /**
     * Records which content the attach panel last showed: true for the emoji picker, false for the
     * attachment grid. togglePanel hides the panel when asked for the content it already shows.
     */
    public boolean attachPanelOpen;
    /**
     * True while an earlier-messages load is out, so loadMessages refuses a second one.
     * showLoginPage and openConversation reset it.
     */
    public boolean loadingEarlier;
    public VoiceRecorder voiceRecorder;
    public AudioPlayer audioPlayer;
    /**
     * Lets only one upload run at a time: uploadFiles refuses to start while it is set, and
     * reauthenticate also waits. showLoginPage clears it.
     */
    public boolean uploading;
    public ComposingIndicator composingIndicator;
    public ApiClient apiClient2;
    public boolean callPollInFlight;
    public boolean callPollQueued;
    public TextView voiceButton;
    public boolean voiceMode;
    public RenderTimingSampler perfTracer;
    /**
     * When set, onResume makes rootLayout invisible but keeps its space in the layout.
     * showLoginPage makes the root visible again.
     */
    public boolean rootHidden;
    public boolean voiceRecording;
    public int pendingTab;
    public NetworkErrorView networkErrorView;
    public float touchStartY;
    public ApiClient api;
    public boolean meRequested;
    public ActivityResultLauncher videoLauncher;
    /**
     * Main-thread handler that runs pollRunnable and the presence and typing runnables. onPause
     * and onDestroy remove every callback from it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor for disk writes such as drafts, message caches and conversation
     * snapshots, so writes run one at a time in submission order. onDestroy calls shutdown, which
     * lets writes already queued finish.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the fetch tasks queued by prefetchConversations one at a time, apart from the disk
     * writes on ioExecutor.
     */
    public final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    /**
     * One-thread pool typed as ThreadPoolExecutor so that openConversation can clear its queue.
     * Disk-cache loads queued for an earlier chat are then dropped before they start. onDestroy
     * calls shutdownNow, which drops queued tasks as well.
     */
    public final ThreadPoolExecutor sendExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * showLoginPage closes it and puts a fresh MapCache in its place, so the next account starts
     * empty.
     */
    public MapCache cache = new MapCache();
    /**
     * Ids of selected messages, kept in the order they were tapped. toggleSelection caps the set
     * at 100 entries.
     */
    public final LinkedHashSet selectedIds = new LinkedHashSet<>();
    /**
     * Request ids keyed by "user:target:message" for batch forwards, or by the user and both
     * target parts in forwardNext. computeIfAbsent returns the stored id on later attempts, so a
     * retried send reuses the id of the first try.
     */
    public final HashMap idGenerators = new HashMap<>();
    /**
     * Holds "userId:conversationId" keys of conversations with an applyConversationAction request
     * out. A second action on the same conversation is ignored while its key is present.
     * mergePendingConversations keeps the local copy over the server's for these keys.
     */
    public final HashSet knownIds = new HashSet<>();
    /**
     * Holds "userId:conversationId" keys for which markRead has already posted a read to clear a
     * manual unread mark. The mark is therefore cleared once, not on every call.
     */
    public final HashSet manualUnreadKeys = new HashSet<>();
    /**
     * Conversation list as last loaded. replaceConversation assigns a new list instead of editing
     * this one.
     */
    public ArrayList conversations = new ArrayList<>();
    /**
     * Every message held for the open conversation, local ones included. visibleMessages filters
     * it for display, and openConversation seeds it from pendingMessages.
     */
    public ArrayList messages = new ArrayList<>();
    /**
     * Unsent input text per conversation id for this session. saveDraft fills it, and
     * openConversation puts the text back into the new input field.
     */
    public final HashMap drafts = new HashMap<>();
    /**
     * Message lists per conversation id. Closed conversations receive new or updated messages
     * here. renderMessages also stores a snapshot of the open one, so reopening a chat shows
     * messages before the network answers.
     */
    public final HashMap pendingMessages = new HashMap<>();
    /**
     * Its host map holds hide and recall events keyed "conversation:id", at most 512 of them, with
     * the oldest evicted first. Every access in this class locks the store object.
     */
    public final SavedAccountStore messageCache = new SavedAccountStore();
    /**
     * Conversation ids already handed to prefetchExecutor. Set.add returns false for an id already
     * present, which keeps a conversation from being queued twice.
     */
    public final HashSet fetchingIds = new HashSet<>();
    /**
     * Set true by openConversation. loadMessages accepts an earlier-messages request only while it
     * is true.
     */
    public boolean initialLoad = true;
    /**
     * Load bookkeeping: active, requestGen, sessionGen and a generation counter. This class reads
     * and writes it only under its own lock.
     */
    public final SyncState syncState = new SyncState();
    public int lastPosition = -1;
    /**
     * Set by showLoginPage when keepTarget is true. It receives the user id that was signed in;
     * keepTarget false clears it.
     */
    public String lastSessionId = "";
    /**
     * Set alongside lastSessionId but from currentConversationId(), so it holds the conversation
     * that was open.
     */
    public String lastAccountId = "";
    /**
     * Cookie of the account to restore when the login screen returns without success; read once
     * by the login result handler.
     */
    public String switchTarget = "";
    /**
     * refreshMe and showLoginPage remove this runnable from uiHandler before doing their own work.
     */
    public final ChatActionRunnable pollRunnable = new ChatActionRunnable(this, 0);
    /**
     * Keys are "userId:messageId". transcribe does nothing for a key present here.
     */
    public final LinkedHashMap recallMarks = new LinkedHashMap<>();
    /**
     * Transcription state per "userId:messageId". transcribe removes the entry before starting, so
     * the row redraws without the old result.
     */
    public final HashMap transcribeStates = new LinkedHashMap<>();
    public final HashMap transcribeErrors = new HashMap<>();
    /**
     * Keys "userId:messageId" with a transcription request in flight. add returning false stops a
     * duplicate request.
     */
    public final HashSet transcribing = new HashSet<>();
    public String searchKeyword = "";
    /**
     * Random id made once per activity instance and sent as "tab" in presence reports.
     */
    public final String tabSessionId = UUID.randomUUID().toString();
    public String lastSyncKey = "";
    public String lastMomentKey = "";
    /**
     * Presence data per peer user id, read by direct-chat subtitles and the contacts panel. onStop
     * and showLoginPage clear it.
     */
    public final HashMap peerStatus = new HashMap<>();
    /**
     * Filter used only in the file-assistant conversation: "all", "file", "image" or "text".
     * openConversation resets it to "all", and visibleMessages applies it.
     */
    public String tabFilter = "all";
    public boolean autoScroll = true;
    /**
     * Peer activity shown in a direct chat's subtitle. "typing" and "recording" have their own
     * text, and anything else shows online status. It goes back to "idle" whenever the typing
     * watch restarts or the activity pauses.
     */
    public String typingState = "idle";
    public String pendingSearch = "";
    public String pendingUrl = "";
    public String pendingType = "";
    public String pendingTtl = "";
    public final PresenceRunnable presenceRunnable = new PresenceRunnable(this, 0);
    public final ChatActionRunnable typingRunnable = new ChatActionRunnable(this, 16);
    public final PresenceRunnable hidePresenceRunnable = new PresenceRunnable(this, 1);
    public String lastRefreshKey = "";

    /**
     * Scrolls to a message when the adapter's current list holds one with the same id. Otherwise
     * it shows the message in a dialog with the sender name or a default title, the time and the
     * body. The lookup scans the differ's current list linearly.
     */
    public static void jumpToMessage(NativeChatActivity activity, JSONObject object) {
        if (activity.chatAdapter == null) {
            return;
        }
        for (int i = 0; i < activity.chatAdapter.getItemCount(); i++) {
            if (((JSONObject) activity.chatAdapter.differ.getCurrentList().get(i)).optString("id").equals(object.optString("id"))) {
                activity.messageList.smoothScrollToPosition(i);
                return;
            }
        }
        // Fallback when no row has the id.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(object.optString("sender_name", "\u7fa4\u6d88\u606f"));
        StringBuilder message = new StringBuilder();
        long createdAt = object.optLong("created_at");
        // The format depends on the day: a created_at from today shows as "HH:mm", an older one as
        // "MM-dd HH:mm", so 09:05 yesterday shows yesterday's month and day before "09:05". A
        // missing created_at reads as 0, the epoch.
        builder.setMessage(message.append(new SimpleDateFormat(DateUtils.isToday(createdAt) ? "HH:mm" : "MM-dd HH:mm",
                Locale.CHINA).format(new Date(createdAt))).append("\n\n").append(object.optString("body")).toString())
                .setPositiveButton("\u77e5\u9053\u4e86", null).show();
    }

    /**
     * Keeps only object entries. A null array gives an empty list, and numbers, strings and nulls
     * inside the array are dropped: [{a}, 3, null, {b}] gives two objects.
     */
    public static ArrayList toObjectList(JSONArray array) {
        ArrayList list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    list.add(array.optJSONObject(i));
                }
            }
        }
        return list;
    }

    /**
     * Creates the outgoing message locally before any network call. It gets a random id, a
     * separate random client_id that later updates match on, the sender, body, current time and
     * local_status "sending". Reply and attachment fields are added when given. The message is
     * then shown or cached and handed to postMessage.
     */
    public final void sendMessage(String conversationId, String body, JSONObject attachment, JSONObject replyTo) {
        JSONObject message = ApiClient.jsonOf("id", UUID.randomUUID().toString(), "client_id", UUID.randomUUID().toString(),
                "sender_id", currentUserId(), "sender_name", currentUser.optString("name"), "body", body, "created_at",
                System.currentTimeMillis(), "local_status", "sending");
        if (replyTo != null) {
            // put failures are swallowed, so a message whose reply fields could not be added still
            // goes out without them.
            try {
                message.put("reply_to", replyTo.optString("id"));
                message.put("reply_name", replyTo.optString("sender_name"));
                message.put("reply_body", ChatUtils.getMessagePreview(replyTo));
            } catch (Exception ignored) {
            }
        }
        if (attachment != null) {
            // getString throws when the attachment has no "id". That skips the rest of this block,
            // and the message is sent without attachment fields.
            try {
                message.put("attachment_id", attachment.getString("id"));
                message.put("file_name", attachment.optString("name"));
                message.put("file_size", attachment.optLong("size"));
                message.put("file_mime", attachment.optString("mime"));
            } catch (Exception ignored) {
            }
        }
        eventSeq += 1L;
        // Only the open conversation's list is drawn. For any other chat the message goes into its
        // pendingMessages list and disk cache instead.
        if (conversationId.equals(currentConversationId())) {
            messages.add(message);
            refreshMessages(true);
        } else {
            // getOrDefault can return Collections.EMPTY_LIST, which is immutable, so the list is
            // copied before add. The copy also leaves any list already stored untouched.
            List empty = Collections.EMPTY_LIST;
            HashMap cached = this.pendingMessages;
            Collection existing = (Collection) cached.getOrDefault(conversationId, empty);
            ArrayList updated = new ArrayList<>(existing);
            updated.add(message);
            cached.put(conversationId, updated);
            saveMessageCache(conversationId, updated);
        }
        // Runs for both branches, after the message is already in a list where it can be found by
        // client_id.
        postMessage(conversationId, message);
    }

    /**
     * Syncs the conversation controls with selectionMode. The selection bar shows only while
     * selecting. The input bar hides while selecting or in a "system" conversation. The reply
     * preview shows only when not selecting and a reply target exists. Each view is null-checked
     * because buildPage clears these fields on pages without them.
     */
    public final void updateSelectionUi() {
        View bar = selectionBar;
        int gone = 8;
        if (bar != null) {
            bar.setVisibility(selectionMode ? 0 : 8);
        }
        View inputBar = voiceBar;
        if (inputBar != null) {
            int visibility;
            if (!selectionMode) {
                JSONObject conversation = this.currentConversation;
                if (conversation == null || !"system".equals(conversation.optString("kind"))) {
                    visibility = 0;
                } else {
                    visibility = 8;
                }
            } else {
                visibility = 8;
            }
            inputBar.setVisibility(visibility);
        }
        View reply = replyPreview;
        if (reply != null) {
            reply.setVisibility(!selectionMode && replyTarget != null ? 0 : gone);
        }
        TextView label = selectionLabel;
        if (label != null) {
            // The label reads the processing text or the selected text, then the count: three
            // selected ids put "3" before the unit.
            label.setText(new StringBuilder().append(processingSelection ? "\u6b63\u5728\u5904\u7406 \u00b7 " : "\u5df2\u9009\u62e9 ")
                    .append(selectedIds.size()).append(" \u6761").toString());
        }
        ChatAdapter adapter = chatAdapter;
        if (adapter != null) {
            // Every row is rebound so its selection mark matches selectedIds.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the chat list in chatAdapter, but only when no conversation is open and the
     * chat-list page (tabMode 0) is up. Each conversation passes four checks in order. Hidden ones
     * drop unless an agent is on filter 3. Then come the roleFilter rule and the unread-only
     * switch. Last, the title must contain searchKeyword case-insensitively, and an empty keyword
     * matches every title.
     */
    public final void renderConversationList() {
        if (currentConversation == null && chatAdapter != null && tabMode == 0) {
            ArrayList list = new ArrayList<>();
            ArrayList all = this.conversations;
            int size = all.size();
            int index = 0;
            while (true) {
                boolean matches = true;
                if (index >= size) {
                    break;
                }
                Object item = all.get(index);
                index++;
                JSONObject object = (JSONObject) item;
                // Hidden conversations stay only in an agent's service-case view, so cases hidden
                // from the main list still appear there.
                if (object.optInt("hidden") != 0 && (roleFilter != 3 || !ChatUtils.isServiceAgent(currentUser))) {
                    continue;
                }
                int filter = roleFilter;
                boolean serviceAgent = ChatUtils.isServiceAgent(currentUser);
                LruCache avatarCache = ChatHomeView.bitmapCache;
                // The agent service view needs a non-null, non-empty service_case_id and
                // visitor_case equal to 1.
                if (filter == 3 && serviceAgent) {
                    if (object.isNull("service_case_id") || object.optString("service_case_id").isEmpty()
                            || object.optInt("visitor_case") != 1) {
                        matches = false;
                    }
                } else if (filter == 1) {
                    matches = "group".equals(object.optString("kind"));
                } else if (filter == 2) {
                    matches = !LiveRoomCard.parseRoomLink(object.optString("preview")).isEmpty();
                } else if (filter != 0) {
                    matches = false;
                }
                if (matches && (!unreadOnly || object.optInt("unread") > 0)) {
                    String title = object.optString("title");
                    Locale locale = Locale.ROOT;
                    if (title.toLowerCase(locale).contains(searchKeyword.toLowerCase(locale))) {
                        list.add(object);
                    }
                }
            }
            // The list is sorted by SortComparator before it is submitted.
            list.sort(new SortComparator(1));
            chatAdapter.differ.submitList(list, null);
            ArrayList all2 = this.conversations;
            int size2 = all2.size();
            int unread = 0;
            int i = 0;
            // The unread total for the title's accessibility text counts only non-hidden
            // conversations and clamps negatives to 0. Example: unread 3, -2 and a hidden 5 give
            // 3.
            while (i < size2) {
                Object item = all2.get(i);
                i++;
                JSONObject object = (JSONObject) item;
                if (object.optInt("hidden") == 0) {
                    unread += Math.max(0, object.optInt("unread"));
                }
            }
            titleView.setText("\u671f\u804a");
            titleView.setContentDescription("\u671f\u804a\uff0c" + unread + "\u6761\u672a\u8bfb\u6d88\u606f");
            ChatHomeView home = homeView;
            if (home != null) {
                // guestMode and the fourth tab label follow the agent flag on every render, so a
                // role change from updateServiceRole shows on the next one.
                boolean agent = home.guestMode = ChatUtils.isServiceAgent(currentUser);
                home.tabViews[3].setText(agent ? "\u6e38\u5ba2\u4e2d\u5fc3" : "\u4ea4\u6613\u52a8\u6001");
                ChatHomeView current = homeView;
                int filter = roleFilter;
                boolean onlyUnread = unreadOnly;
                // Tab counts use the filtered list size, not the total.
                current.refreshTabs(filter, list.size(), onlyUnread, !searchKeyword.isEmpty());
            }
            return;
        }
    }

    /**
     * Starts one image upload for the open conversation. Nothing happens without a uri, an open
     * conversation or a signed-in user. The conversation and user ids are read now and given to
     * both the upload and the handler.
     */
    public final void uploadImage(Uri uri) {
        if (uri != null && currentConversation != null && currentUser != null) {
            String conversationId = currentConversationId();
            String userId = currentUserId();
            this.uploading = true;
            ApiClient client = this.api;
            Releasable upload = new Releasable(this, conversationId, uri, 5);
            JsonResponseHandler handler = new JsonResponseHandler(this, uri, userId, conversationId, 6);
            // Submitted on the client's uploadQueue with uploading already set.
            client.submit(client.uploadQueue, upload, handler);
        }
    }

    /**
     * Wraps the single message in a mutable list and passes false, so any selection stays as it
     * is.
     */
    public final void forwardMessage(JSONObject object) {
        showForwardDialog(new ArrayList<>(List.of(object)), false);
    }

    public final void refreshMe() {
        // meRequested blocks a second /chat/me while one is pending. showLoginPage and onPause clear
        // it.
        if (!busy && !meRequested) {
            // Drops any queued poll before this request starts.
            uiHandler.removeCallbacks(pollRunnable);
            meRequested = true;
            NetworkErrorView indicator = this.networkErrorView;
            if (indicator != null) {
                // When the page has the error view, it shows a connecting state while /chat/me is
                // out.
                indicator.setConnecting(true);
            }
            // Each /chat/me request carries a new requestGeneration. showLoginPage, onPause and
            // onDestroy bump the counter again.
            int request = ++requestGeneration;
            api.get("/chat/me", new ResponseDispatcher(this, request, 4));
        }
    }

    /**
     * Forwards to each target in turn, one request at a time, starting at index. Before each step
     * it checks that the same user is signed in, that the open-chat generation is the one the walk
     * began with, and that the activity is alive. If any check fails, the callback gets an error
     * text and the walk stops. At the end it can leave selection mode, then reloads messages,
     * shows a toast and gives the callback null.
     */
    public final void forwardNext(ArrayList targets, int index, HashSet done, String userId, int generation,
                                  boolean clearSelection, ActionConsumer3 callback) {
        if (userId.equals(currentUserId()) && sessionGeneration == generation && !isDestroyed()) {
            if (index >= targets.size()) {
                if (clearSelection) {
                    selectionMode = false;
                    selectedIds.clear();
                    updateSelectionUi();
                }
                loadMessages(false);
                toast("\u5df2\u8f6c\u53d1");
                callback.accept(null);
                return;
            }
            String[] target = (String[]) targets.get(index);
            // Each target is a two-element String array. The key joins the user and both parts:
            // user u1 and target {"group", "g7"} give "u1:group:g7".
            String key = ChatUtils.builderOf(userId, ":").append(target[0]).append(":").append(target[1]).toString();
            // Targets already in done are skipped by recursing to the next index, so running the
            // walk again over the same list sends only those not yet done.
            if (done.contains(key)) {
                forwardNext(targets, index + 1, done, userId, generation, clearSelection, callback);
                return;
            }
            IdGenerator generator = new IdGenerator(3);
            // The same key yields the same request id on every attempt.
            String requestId = (String) idGenerators.computeIfAbsent(key, generator);
            ApiClient client = this.api;
            SessionCookieTask request = new SessionCookieTask(this, userId, target[0], target[1], requestId, 1);
            SendRetryCallback next = new SendRetryCallback(this, callback, done, key, targets, index, userId, generation, clearSelection);
            // The send goes on uploadQueue. SendRetryCallback receives the list, index, done set,
            // key, user and generation.
            client.submit(client.uploadQueue, request, next);
            return;
        }
        callback.accept("\u804a\u5929\u5df2\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
    }

    /**
     * Returns the messages to draw. Outside the file-assistant conversation, or with tabFilter
     * "all", every message is kept. Otherwise recalled messages drop out. "image" keeps
     * attachments with an image/ mime, "file" keeps attachments with any other mime, and "text" or
     * any other value keeps messages with no attachment_id. Example: a PDF attachment passes only
     * "file", a photo only "image", plain text only "text".
     */
    public final ArrayList visibleMessages() {
        ArrayList list = new ArrayList<>();
        ArrayList all = this.messages;
        int size = all.size();
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            JSONObject object = (JSONObject) item;
            if (isAssistant()) {
                String filter = this.tabFilter;
                if (!filter.equals("all")) {
                    if (object.optLong("recalled_at") > 0L) {
                        continue;
                    }
                    boolean noAttachment = ApiClient.optStringOrEmpty("attachment_id", object).isEmpty();
                    boolean image = object.optString("file_mime").startsWith("image/");
                    if (filter.equals("image") ? noAttachment || !image : filter.equals("file") ? noAttachment || image : !noAttachment) {
                        continue;
                    }
                }
            }
            list.add(object);
        }
        return list;
    }

    /**
     * Resets per-page state and builds the frame shared by every page: a header, a hidden error
     * bar, and contentColumn filling the rest. When conversationPage is true it adds a back button
     * and a "···" button. Otherwise it adds the app logo and a plus button kept in plusButton, and
     * hides the subtitle.
     */
    public final void buildPage(String title, String subtitle, boolean conversationPage) {
        selectionMode = false;
        selectedIds.clear();
        processingSelection = false;
        replyTarget = null;
        // These view fields are nulled because their views leave with removeAllViews below.
        // updateSelectionUi and the badge code null-check them, so later calls on a page without
        // them do nothing.
        replyPreview = null;
        selectionBar = null;
        voiceBar = null;
        badgeView = null;
        VoiceRecorder recorder = this.voiceRecorder;
        if (recorder != null) {
            // Recording and playback are stopped before the views that drive them go away.
            recorder.close();
        }
        voiceRecording = false;
        TextView voice = this.voiceButton;
        if (voice != null) {
            voice.setText("\u6309\u4f4f\u8bf4\u8bdd");
        }
        AudioPlayer player = this.audioPlayer;
        if (player != null) {
            player.stop();
        }
        attachPanelLayout = null;
        GroupAnnouncementPanel announcement = this.groupAnnouncement;
        if (announcement != null) {
            announcement.close();
        }
        this.groupAnnouncement = null;
        ChatDialogManager manager = dialogManager;
        if (manager != null) {
            manager.close();
            dialogManager = null;
        }
        contactPicker = null;
        MomentsView moments = this.momentsView;
        if (moments != null) {
            moments.close();
            this.momentsView = null;
        }
        ProfileView profile = this.profileView;
        if (profile != null) {
            profile.close();
            this.profileView = null;
        }
        // Everything on the root is removed, including any earlier bottom bar.
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(conversationPage ? -657162 : -1);
        setPaddingDp(headerBar = row(), 16, 10, 12, 10);
        headerBar.setBackgroundColor(-1);
        if (conversationPage) {
            headerBar.addView(button("\u2039", new ChatActionClickListener2(this, 0), false), new LinearLayout.LayoutParams(dp(44), dp(48)));
        }
        if (!conversationPage) {
            ImageView logo = new CircleImageView(this, false, 9);
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logo.setImageResource(R.drawable.app_icon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
            params.rightMargin = dp(12);
            headerBar.addView(logo, params);
        }
        LinearLayout titles = column();
        (titleView = text(conversationPage ? 19 : 23, conversationPage ? -15193562 : -16363710, title)).setTypeface(null, 1);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = text(12, -8877695, subtitle);
        titles.addView(titleView);
        titles.addView(subtitleView);
        if (!conversationPage) {
            subtitleView.setVisibility(8);
        }
        // The titles column gets weight 1, so the buttons on either side keep their fixed widths.
        ChatUtils.addSized(0, -2, 1.0F, headerBar, titles);
        if (conversationPage) {
            headerBar.addView(button("\u00b7\u00b7\u00b7", new ChatActionClickListener2(this, 1), false), new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else {
            FrameLayout plus = plusButton = iconButton("plus", "\u6dfb\u52a0", new ChatActionClickListener2(this, 2), 32);
            headerBar.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        rootLayout.addView(headerBar);
        setPaddingDp(errorView = text(13, -16220325, ""), 18, 8, 18, 8);
        errorView.setBackgroundColor(-1444627);
        errorView.setVisibility(8);
        // Tapping the error bar runs ChatActionClickListener2 action 3.
        errorView.setOnClickListener(new ChatActionClickListener2(this, 3));
        rootLayout.addView(errorView);
        LinearLayout content = contentColumn = column();
        // contentColumn takes all remaining height (height 0, weight 1). Pages add their body
        // here, and openConversation adds its input bar below it on rootLayout.
        ChatUtils.addSized(-1, 0, 1.0F, rootLayout, content);
    }

    /**
     * Queues background fetches for up to six conversations at the head of the list that are not
     * cached in pendingMessages and not already queued. The six count every conversation looked
     * at, skipped or not: with ten conversations whose first two are cached, four fetches start.
     */
    public final void prefetchConversations() {
        String userId = currentUserId();
        // Each task receives the request generation current at this moment, along with the user
        // id.
        int generation = requestGeneration;
        ArrayList all = this.conversations;
        int size = all.size();
        int count = 0;
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            JSONObject object = (JSONObject) item;
            count++;
            if (count > 6) {
                break;
            }
            String id = object.optString("id");
            if (!id.isEmpty() && !pendingMessages.containsKey(id) && fetchingIds.add(id)) {
                RunnableTask task = new RunnableTask(this, userId, id, generation, 1);
                prefetchExecutor.execute(task);
            }
        }
    }

    /**
     * A 401 response sends the user to the login page with keepTarget true. Other HTTP errors show
     * their own message in the error bar, and any other exception shows a generic network text.
     */
    public final void handleError(Exception error) {
        boolean httpError = error instanceof HttpStatusException;
        if (httpError && ((HttpStatusException) error).statusCode == 401) {
            showLoginPage(true);
            return;
        }
        showError(httpError ? error.getMessage() : "\u7f51\u7edc\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u540e\u91cd\u8bd5");
    }

    /**
     * "input_method" is Context.INPUT_METHOD_SERVICE. Using the root's window token closes the
     * keyboard whichever view has focus.
     */
    public final void hideKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
    }

    /**
     * Shows a three-item menu below plusButton, with icons "add", "group" and "scan". Each item
     * passes its index 0 to 2 to ChatActionClickListener. Any open menu is dismissed first, so
     * only one exists. plusButton must already be set, as buildPage or buildTabHeader do.
     */
    public final void showAddMenu() {
        PopupWindow popup = menuPopup;
        if (popup != null) {
            popup.dismiss();
        }
        LinearLayout menuRoot = column();
        menuRoot.setBackground(rounded(-1, 14));
        String[] labels = {"\u6dfb\u52a0\u597d\u53cb", "\u53d1\u8d77\u7fa4\u804a", "\u626b\u4e00\u626b"};
        String[] icons = {"add", "group", "scan"};
        for (int i = 0; i < 3; i++) {
            LinearLayout item = row();
            setPaddingDp(item, 16, 0, 16, 0);
            item.setContentDescription(labels[i]);
            item.addView(new IconView2(this, icons[i], -16754621), new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView label = text(17, -15525096, labels[i]);
            setPaddingDp(label, 16, 0, 0, 0);
            item.addView(label);
            menuRoot.addView(item, new LinearLayout.LayoutParams(-1, dp(54)));
            item.setOnClickListener(new ChatActionClickListener(this, i, 2));
            // Dividers go between items only, not after the last one.
            if (i < 2) {
                View divider = new View(this);
                divider.setBackgroundColor(-1578007);
                menuRoot.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            }
        }
        ViewGroup content = column();
        TriangleView arrow = new TriangleView(this, 1);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(16), dp(8));
        // 8388613 is Gravity.END, which puts the arrow at the right end, under the plus button.
        arrowParams.gravity = 8388613;
        arrowParams.rightMargin = dp(16);
        content.addView(arrow, arrowParams);
        content.addView(menuRoot);
        (menuPopup = new PopupWindow(content, dp(164), -2, true)).setBackgroundDrawable(new ColorDrawable(0));
        // The popup is focusable and has a transparent background drawable, which together with
        // outside-touchable lets a tap outside dismiss it.
        menuPopup.setElevation(dp(14));
        menuPopup.setOutsideTouchable(true);
        // Shown 6dp below the anchor and aligned to its end edge.
        menuPopup.showAsDropDown(plusButton, 0, dp(6), 8388613);
    }

    /**
     * Centers the icon in a frame at least 48dp square, so small icons still get a 48dp touch
     * target. importantForAccessibility 1 (yes) plus the description makes it readable to screen
     * readers.
     */
    public final FrameLayout iconButton(String iconName, String description, View.OnClickListener listener, int iconSize) {
        FrameLayout frame = new FrameLayout(this);
        frame.addView(new IconView2(this, iconName, -16754621), new FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), 17));
        frame.setContentDescription(description);
        frame.setOnClickListener(listener);
        frame.setFocusable(true);
        frame.setMinimumWidth(dp(48));
        frame.setMinimumHeight(dp(48));
        frame.setImportantForAccessibility(1);
        return frame;
    }

    /**
     * Signs out locally and shows the welcome page. keepTarget true records the signed-in user and
     * the open conversation in lastSessionId and lastAccountId before they are cleared; false
     * wipes both. While busy is set, only the first part runs: meRequested, polling, the session
     * binding, friend requests and tips are reset, and the page is left as it is.
     */
    public final void showLoginPage(boolean keepTarget) {
        meRequested = false;
        retryCount = 0;
        networkErrorView = null;
        Handler handler = this.uiHandler;
        handler.removeCallbacks(pollRunnable);
        // With keepTarget but no current user, the earlier recorded values are kept.
        if (keepTarget && currentUser != null) {
            lastSessionId = currentUserId();
            lastAccountId = currentConversationId();
        } else if (!keepTarget) {
            lastAccountId = "";
            lastSessionId = "";
        }
        UserSession.unbind(this);
        friendRequestCount = 0;
        contactsGeneration++;
        PendingBadgeView badge = badgeView;
        if (badge != null) {
            badge.setCount(0);
        }
        TipPresenter tips = tipPresenter;
        if (tips != null) {
            tips.reset();
        }
        if (busy) {
            return;
        }
        // From here on is the full teardown: dialogs and panels close, streams and clients are
        // replaced, and cached data is cleared, so data from the old account is not kept.
        pageGeneration++;
        peerStatus.clear();
        AccountSwitchDialog switcher = this.accountSwitchDialog;
        if (switcher != null) {
            switcher.close();
        }
        ProfileView sheet = this.profileSheet;
        if (sheet != null) {
            sheet.close();
        }
        handler.removeCallbacks(hidePresenceRunnable);
        handler.removeCallbacks(presenceRunnable);
        handler.removeCallbacks(typingRunnable);
        ProfileView profile = this.profileView;
        if (profile != null) {
            profile.close();
        }
        ChatDialogManager manager = dialogManager;
        if (manager != null) {
            manager.close();
        }
        FriendAddView addFriend = friendAddView;
        if (addFriend != null) {
            addFriend.close();
        }
        GroupCreateDialog createGroup = groupCreateDialog;
        if (createGroup != null) {
            createGroup.close();
        }
        FileDownloadDialog download = downloadDialog;
        if (download != null) {
            download.close();
        }
        ChatSettingsPanel settings = settingsPanel;
        if (settings != null) {
            settings.close();
        }
        ChatArchivePanel archive = archivePanel;
        if (archive != null) {
            archive.close();
        }
        ChatDialogManager relationship = relationshipDialog;
        if (relationship != null) {
            relationship.close();
        }
        GroupInfoPage info = this.groupInfo;
        if (info != null) {
            info.close();
        }
        MomentsView moments = this.momentsView;
        if (moments != null) {
            moments.close();
        }
        EventStreamClient stream = eventStream;
        if (stream != null) {
            stream.close();
            eventStream = null;
            // The fallback stream is closed only inside this branch, that is, only when a primary
            // stream was open.
            EventStreamClient fallback = fallbackStream;
            if (fallback != null) {
                fallback.close();
                fallbackStream = null;
            }
        }
        // api, mediaLoader and cache are closed and replaced by new instances, so calls after
        // logout go to objects holding no old requests.
        this.api.close();
        this.api = new ApiClient();
        mediaLoader.close();
        mediaLoader = new ImageLoader();
        cache.close();
        cache = new MapCache();
        SyncState sync = this.syncState;
        // Marking the sync inactive and bumping its generation means a load still running carries
        // a generation that no longer matches.
        synchronized (sync) {
            sync.active = false;
            sync.generation += 1L;
        }
        loadingEarlier = false;
        this.uploading = false;
        rootLayout.setVisibility(0);
        currentUser = null;
        currentConversation = null;
        this.messages.clear();
        this.conversations.clear();
        pendingMessages.clear();
        SavedAccountStore store = this.messageCache;
        // The hide and recall map is cleared under the store's lock, the same lock
        // applyMessageAction holds.
        synchronized (store) {
            ((LinkedHashMap) store.host).clear();
        }
        fetchingIds.clear();
        recallMarks.clear();
        transcribeStates.clear();
        transcribing.clear();
        knownIds.clear();
        this.manualUnreadKeys.clear();
        this.drafts.clear();
        // Both generations are bumped so callbacks started before logout see a mismatch.
        sessionGeneration++;
        requestGeneration++;
        Executor executor = this.ioExecutor;
        EncryptedFileCache worker = syncWorker;
        // Queued behind any cache or draft writes already on ioExecutor.
        executor.execute(new TaskDispatcher(20, worker));
        rootLayout.removeAllViews();
        ViewGroup authRoot = rootLayout;
        ChatActionRunnable loginAction = new ChatActionRunnable(this, 18);
        ChatActionRunnable registerAction = new ChatActionRunnable(this, 19);
        NativeChatConsumer linkAction = new NativeChatConsumer(this, 6);
        StyledScrollView scroll = new StyledScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackground(new DismissClickListener());
        // The welcome page holds the logo, name, tagline, four feature tiles, the login and
        // register buttons, and the legal links.
        LinearLayout panel = ChatUtils.createVerticalLayout(this);
        panel.setGravity(1);
        panel.setPadding(scroll.dp(24), scroll.dp(24), scroll.dp(24), scroll.dp(20));
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        scroll.addSpace(panel, 48, 1.0F);
        CircleImageView logo = new CircleImageView(this, false, 15);
        logo.setImageResource(R.drawable.app_icon);
        logo.setContentDescription("\u671f\u804a\u539f\u59cb Logo");
        int logoWidth = scroll.dp(64);
        int logoHeight = scroll.dp(64);
        panel.addView(logo, new LinearLayout.LayoutParams(logoWidth, logoHeight));
        TextView brand = ChatUtils.createTextView(scroll.getContext(), "\u671f\u804a", 22, -16295099);
        brand.setGravity(17);
        brand.setTypeface(null, 1);
        brand.setPadding(0, scroll.dp(18), 0, scroll.dp(12));
        panel.addView(brand);
        TextView tagline = ChatUtils.createTextView(scroll.getContext(), "\u770b\u671f\u8d27\u884c\u60c5\uff0c\u804a\u5e02\u573a\u52a8\u6001",
                15, -15259358);
        tagline.setGravity(17);
        panel.addView(tagline);
        scroll.addSpace(panel, 42, 1.0F);
        ViewGroup features = ChatUtils.createCenteredRow(this);
        String[] labels = {"\u5373\u65f6\u804a\u5929", "\u884c\u60c5\u770b\u76d8", "\u671f\u8d27\u76f4\u64ad",
                "AI \u52a9\u624b"};
        String[] icons = {"authChat", "authCandles", "authLive", "robot"};
        for (int i = 0; i < 4; i++) {
            LinearLayout item = ChatUtils.createVerticalLayout(this);
            item.setGravity(17);
            String icon = icons[i];
            IconView2 iconView = new IconView2(this, icon, -16295099);
            int iconWidth = scroll.dp(20);
            int iconHeight = scroll.dp(20);
            item.addView(iconView, new LinearLayout.LayoutParams(iconWidth, iconHeight));
            String label = labels[i];
            TextView itemLabel = ChatUtils.createTextView(scroll.getContext(), label, 12, -15259358);
            itemLabel.setGravity(17);
            itemLabel.setPadding(0, scroll.dp(10), 0, 0);
            features.addView(item, ChatUtils.addWithParams(1.0F, 0, -2, item, itemLabel));
        }
        panel.addView(features, new LinearLayout.LayoutParams(-1, -2));
        scroll.addSpace(panel, 40, 1.0F);
        Button loginButton = scroll.button("\u767b\u5f55  \u2192", loginAction, true);
        int loginHeight = scroll.dp(50);
        panel.addView(loginButton, new LinearLayout.LayoutParams(-1, loginHeight));
        scroll.addSpace(panel, 12, 0.0F);
        Button registerButton = scroll.button("\u6ce8\u518c\u65b0\u8d26\u53f7", registerAction, false);
        int registerHeight = scroll.dp(50);
        panel.addView(registerButton, new LinearLayout.LayoutParams(-1, registerHeight));
        scroll.addSpace(panel, 45, 1.0F);
        TextView legal = ChatUtils.createTextView(scroll.getContext(),
                "\u300a\u7528\u6237\u534f\u8bae\u300b  \u00b7  \u300a\u9690\u79c1\u653f\u7b56\u300b", 12, -15259358);
        legal.setGravity(17);
        CharSequence legalText = legal.getText();
        SpannableString linkText = new SpannableString(legalText);
        String[] linkLabels = {"\u300a\u7528\u6237\u534f\u8bae\u300b", "\u300a\u9690\u79c1\u653f\u7b56\u300b"};
        String[] actions = {"terms", "privacy"};
        for (int i = 0; i < 2; i++) {
            String action = actions[i];
            // Each link label is found by indexOf in the full text, and a LinkSpan covers exactly
            // its characters. The span passes "terms" or "privacy" to NativeChatConsumer action 6.
            int start = linkText.toString().indexOf(linkLabels[i]);
            linkText.setSpan(new LinkSpan(action, 1, linkAction), start, linkLabels[i].length() + start, 0);
        }
        legal.setText(linkText);
        // LinkMovementMethod makes the spans respond to taps.
        legal.setMovementMethod(LinkMovementMethod.getInstance());
        legal.setGravity(17);
        legal.setMinHeight(scroll.dp(48));
        panel.addView(legal, new LinearLayout.LayoutParams(-1, -2));
        authRoot.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * True only for an open conversation whose kind is "assistant", the chat shown as the file
     * assistant.
     */
    public final boolean isAssistant() {
        JSONObject conversation = this.currentConversation;
        return conversation != null && "assistant".equals(conversation.optString("kind"));
    }

    /**
     * Fetches /chat/contacts for the panel shown now, with a fresh request sequence, then
     * refreshes friend requests.
     */
    public final void loadContacts() {
        ContactsPanel panel = contactPicker;
        int request = ++contactsRequestSeq;
        String userId = currentUserId();
        api.get("/chat/contacts", new ChatLoadCallback(this, panel, request, userId));
        loadFriendRequests();
    }

    /**
     * Runs only while resumed, signed in and not switching accounts.
     */
    public final void loadFriendRequests() {
        if (resumed && currentUser != null && !busy) {
            // Each friend-request fetch gets a new contactsGeneration. showLoginPage also bumps it.
            int generation = ++contactsGeneration;
            int request = requestGeneration;
            String userId = currentUserId();
            api.get("/chat/friend-requests", new ResponseHandler2(this, generation, request, userId));
        }
    }

    /**
     * Asks before logging out. Only the positive button acts, through ChatDialogClickListener2
     * action 1.
     */
    public final void confirmLogout() {
        new AlertDialog.Builder(this)
                .setMessage("\u9000\u51fa\u5f53\u524d\u8d26\u53f7\u5e76\u8fd4\u56de\u767b\u5f55\u9875\u9762\uff1f\u4f60\u53ef\u4ee5\u767b\u5f55\u5176\u4ed6\u8d26\u53f7\uff0c\u672a\u53d1\u9001\u7684\u8349\u7a3f\u5c06\u6e05\u9664\u3002")
                .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u9000\u51fa", new ChatDialogClickListener2(this, 1)).show();
    }

    /**
     * Reports the open conversation as read up to its highest seq. It runs only when resumed,
     * scrolled to the bottom and signed in, and only if the conversation was not opened at a focus
     * message. A request goes out when the highest seq is above lastReadSeq. It also goes out once
     * per user and conversation when the conversation carries a manual unread mark.
     */
    public final void markRead() {
        if (resumed) {
            JSONObject conversation = this.currentConversation;
            if (conversation != null && !conversation.has("focus_message") && isAtBottom() && currentUser != null) {
                ArrayList all = this.messages;
                int size = all.size();
                boolean manualUnread = false;
                long latestSeq = 0L;
                int i = 0;
                while (i < size) {
                    Object item = all.get(i);
                    i++;
                    // Takes the max over all held messages. Local ones without a seq count as 0,
                    // and an empty list gives 0.
                    latestSeq = Math.max(latestSeq, ((JSONObject) item).optLong("seq"));
                }
                String unreadKey = currentUserId() + ":" + currentConversationId();
                if (this.currentConversation.optInt("manual_unread") != 0) {
                    manualUnread = true;
                }
                long lastSeq = lastReadSeq;
                HashSet keys = this.manualUnreadKeys;
                // Example: with lastReadSeq 40 and messages up to seq 42, seq 42 is sent. If seq
                // is still 42 but manual_unread is 1 and the key is new, seq 42 is sent once more
                // and the key is recorded.
                if (latestSeq > lastSeq || manualUnread && !keys.contains(unreadKey)) {
                    if (manualUnread) {
                        keys.add(unreadKey);
                    }
                    // Updated before the response arrives, so a call made while the request is out
                    // does not send the same seq again.
                    lastReadSeq = latestSeq;
                    String conversationId = currentConversationId();
                    String userId = currentUserId();
                    api.post("POST", ChatUtils.concat("/chat/conversations/", conversationId, "/read"), ApiClient.jsonOf("seq", latestSeq),
                            new SendMessageCallback(this, userId, conversationId, latestSeq));
                }
            }
        }
    }

    /**
     * Opens the menu that fits the context. A direct chat gets a full-screen settings panel, and a
     * group opens showGroupInfo. With no open conversation, a six-item home menu appears. Any
     * other kind gets three entries, the first two worded by the pinned and muted flags.
     */
    public final void showChatMenu() {
        JSONObject conversation = this.currentConversation;
        boolean muted = true;
        if (conversation != null && conversation.optString("kind").equals("direct")) {
            // An old settings panel is closed before the new one replaces it.
            ChatSettingsPanel previous = settingsPanel;
            if (previous != null) {
                previous.close();
            }
            String userId = currentUserId();
            String conversationId = currentConversationId();
            JSONObject direct = this.currentConversation;
            ChatSettingsPanel panel = new ChatSettingsPanel(this, this.api, direct, new ChatStateCondition(this, 0, userId, conversationId),
                    new ActionConsumer3(this, direct, userId, conversationId, 1), new ChatActionConsumer(this, 1, userId, conversationId),
                    new NativeChatConsumer(this, 8));
            settingsPanel = panel;
            (panel.dialog = new Dialog(panel.activity, android.R.style.Theme_Material_Light_NoActionBar)).setContentView(panel.header);
            panel.dialog.setOnDismissListener(new DismissListener(5, panel));
            panel.dialog.show();
            // The dialog uses a light full-screen theme. Its window is stretched to the screen and
            // gets light system bars.
            Window window = panel.dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -1);
                window.setStatusBarColor(-657421);
                window.setNavigationBarColor(-657421);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
            }
            return;
        }
        JSONObject current = this.currentConversation;
        if (current != null && current.optString("kind").equals("group")) {
            showGroupInfo();
            return;
        }
        JSONObject selected = this.currentConversation;
        if (selected == null) {
            new AlertDialog.Builder(this).setTitle("\u671f\u804a")
                    .setItems(new String[]{"\u8054\u7cfb\u4eba", "\u670b\u53cb\u5708", "\u6211\u7684\u4e0e\u8bbe\u7f6e",
                            "\u5237\u65b0\u4f1a\u8bdd", "\u68c0\u67e5\u66f4\u65b0", "\u9000\u51fa\u767b\u5f55"},
                            new ChatDialogClickListener2(this, 0)).show();
            return;
        }
        boolean pinned;
        if (selected.optInt("pinned") != 0) {
            pinned = true;
        } else {
            pinned = false;
        }
        // muted starts true and is cleared when the conversation's muted is 0, so the second label
        // switches wording only for muted chats.
        if (selected.optInt("muted") == 0) {
            muted = false;
        }
        new AlertDialog.Builder(this).setTitle(selected.optString("title"))
                .setItems(new String[]{pinned ? "\u53d6\u6d88\u7f6e\u9876" : "\u7f6e\u9876\u4f1a\u8bdd",
                        muted ? "\u5173\u95ed\u6d88\u606f\u514d\u6253\u6270" : "\u6d88\u606f\u514d\u6253\u6270",
                        "\u66f4\u591a\u7fa4\u804a / \u597d\u53cb\u529f\u80fd"}, new ConversationMenuListener(this, selected, pinned, muted)).show();
    }

    /**
     * Posts a named action on one message, with both ids URL-encoded. MessageCallback mode 0
     * receives the user, conversation and action.
     */
    public final void sendMessageAction(String conversationId, String userId, String action, JSONObject message) {
        api.post("POST",
                "/chat/conversations/" + Uri.encode(conversationId) + "/messages/" + Uri.encode(message.optString("id")) + "/action",
                ApiClient.jsonOf("action", action), new MessageCallback(this, userId, conversationId, action, 0));
    }

    /**
     * Shows the long-press menu for a message. A failed local message instead gets a dialog whose
     * positive button runs DialogChoiceListener action 11. A message for which isSentMessage is
     * false gets nothing, and in selection mode the tap toggles selection. Otherwise actions are
     * collected from the message's state and laid out in a dark grid popup that points at the
     * anchor.
     */
    public final void showMessageMenu(JSONObject message, View anchor) {
        if (message.optString("local_status").equals("failed")) {
            new AlertDialog.Builder(this).setMessage("\u6d88\u606f\u672a\u53d1\u9001\u6210\u529f")
                    .setPositiveButton("\u91cd\u8bd5", new DialogChoiceListener(this, message, 11))
                    .setNegativeButton("\u53d6\u6d88", null).show();
            return;
        }
        if (!ChatUtils.isSentMessage(message)) {
            return;
        }
        if (selectionMode) {
            toggleSelection(message);
            return;
        }
        String body = ApiClient.optStringOrEmpty("body", message);
        String userId = currentUserId();
        String conversationId = currentConversationId();
        ArrayList actions = new ArrayList<>();
        long recalledAt = message.optLong("recalled_at");
        // The first two possible actions need a message that is not recalled, and the first also
        // needs a non-empty body.
        if (recalledAt == 0L) {
            if (!body.isEmpty()) {
                actions.add("\u590d\u5236");
            }
            actions.add("\u6536\u85cf");
        }
        if (ChatUtils.isRecallableMessage(message)) {
            actions.add("\u8f6c\u53d1");
            actions.add("\u5f15\u7528");
        }
        if (message.optLong("recalled_at") == 0L && message.optString("file_mime").startsWith("audio/")) {
            actions.add("\u8f6c\u6587\u5b57");
        }
        actions.add("\u591a\u9009");
        actions.add("\u5220\u9664");
        long age = System.currentTimeMillis() - message.optLong("created_at");
        // The last action is offered only for the user's own message, not recalled and not a call
        // record. It must have no local_status and be at most 120000 ms (two minutes) old. A
        // created_at in the future gives a negative age and is refused too.
        if (userId.equals(message.optString("sender_id")) && message.optLong("recalled_at") == 0L && age >= 0L && age <= 120000L
                && message.isNull("call_kind") && message.optString("local_status").isEmpty()) {
            actions.add("\u64a4\u56de");
        }
        PopupWindow previous = messagePopup;
        if (previous != null) {
            previous.dismiss();
        }
        MessageActionConsumer actionConsumer = new MessageActionConsumer(this, userId, conversationId, body, message);
        int margin = ChatUtils.dpToPx(this, 10.0F);
        Rect rect = new Rect();
        anchor.getWindowVisibleDisplayFrame(rect);
        // When the visible frame is empty, the whole display size is used.
        if (rect.width() < 1) {
            rect.set(0, 0, getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
        }
        // Up to six actions fit on one row, and more than six wrap at four per row. Example: 5
        // actions give 5 columns, 7 give 4 columns in two rows, 3 give 3.
        int columns = Math.min(actions.size(), actions.size() > 6 ? 4 : 6);
        // The width is 52dp per column, but never wider than the frame minus a margin on each
        // side.
        int width = Math.min(ChatUtils.dpToPx(this, columns * 52), rect.width() - margin * 2);
        LinearLayout wrap = ChatUtils.createVerticalLayout(this);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(columns);
        grid.setPadding(4, ChatUtils.dpToPx(this, 5.0F), 4, ChatUtils.dpToPx(this, 5.0F));
        grid.setBackground(ChatUtils.createRoundedBackground(this, -14078421, 9));
        View arrow = new TriangleView(this, 0);
        wrap.addView(grid);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 16.0F), ChatUtils.dpToPx(this, 8.0F));
        arrowParams.gravity = 17;
        wrap.addView(arrow, arrowParams);
        PopupWindow popup = new PopupWindow(wrap, width, -2, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setElevation(ChatUtils.dpToPx(this, 5.0F));
        popup.setInputMethodMode(2);
        int size = actions.size();
        int i = 0;
        while (i < size) {
            Object item = actions.get(i);
            i++;
            String action = (String) item;
            LinearLayout cell = ChatUtils.createVerticalLayout(this);
            cell.setGravity(17);
            cell.setFocusable(true);
            cell.setContentDescription(action.equals("\u590d\u5236\u6587\u5b57") ? "\u590d\u5236" : action);
            cell.addView(new IconView(this, action), new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 21.0F), ChatUtils.dpToPx(this, 21.0F)));
            TextView label = ChatUtils.createTextView(this, action.equals("\u590d\u5236\u6587\u5b57") ? "\u590d\u5236" : action, 12, -1);
            label.setGravity(17);
            label.setPadding(0, ChatUtils.dpToPx(this, 5.0F), 0, 0);
            cell.addView(label);
            GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
            // Cells share the width minus the grid's 4 px padding on each side: a 624 px popup
            // with 4 columns gives (624 - 8) / 4 = 154 px cells.
            cellParams.width = (width - 8) / columns;
            cellParams.height = ChatUtils.dpToPx(this, 54.0F);
            grid.addView(cell, cellParams);
            cell.setOnClickListener(new ClickListener2(popup, actionConsumer, action, 5));
        }
        // Measured at the exact width and an unspecified height to learn the popup's height before
        // placing it.
        wrap.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
        int measuredHeight = wrap.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int minLeft = rect.left + margin;
        int anchorX = location[0];
        // Centered on the anchor, then clamped into the frame. With a 1080 px frame, a 30 px
        // margin, a 624 px popup and an anchor from x 100 to 300, the centered left 200 - 312 =
        // -112 is raised to 30.
        int left = Math.max(minLeft, Math.min(anchor.getWidth() / 2 + anchorX - width / 2, rect.right - width - margin));
        int anchorY = location[1];
        int top = anchorY - measuredHeight - margin;
        // When there is no room above, the popup goes below the anchor, held above the bottom
        // margin. The arrow then moves to the top and turns 180°.
        if (top < rect.top + margin) {
            top = Math.min(anchor.getHeight() + anchorY + margin, rect.bottom - measuredHeight - margin);
            wrap.removeView(arrow);
            arrow.setRotation(180.0F);
            wrap.addView(arrow, 0, arrowParams);
        }
        arrowParams.gravity = 3;
        int anchorLeft = location[0];
        // The arrow's left margin puts its 16dp body under the anchor's center, clamped between
        // the margin and the popup's right edge.
        arrowParams.leftMargin = Math.max(margin,
                Math.min(anchor.getWidth() / 2 + anchorLeft - left - ChatUtils.dpToPx(this, 8.0F), width - margin - ChatUtils.dpToPx(this, 16.0F)));
        arrow.setLayoutParams(arrowParams);
        // 51 is Gravity.TOP|LEFT, so left and top are screen coordinates. top is kept at least a
        // margin below the frame's top.
        popup.showAtLocation(anchor, 51, left, Math.max(rect.top + margin, top));
        messagePopup = popup;
    }

    /**
     * An empty message hides the bar. Pages without an error view are left alone.
     */
    public final void showError(String message) {
        TextView view = errorView;
        if (view != null) {
            view.setText(message);
            errorView.setVisibility(message.isEmpty() ? 8 : 0);
        }
    }

    /**
     * Switches the screen to one conversation, in an order that matters. The old chat's draft is
     * saved while currentConversation still points to it, and then the new conversation becomes
     * current. The page is rebuilt next, and only then do cached and network loads start. Messages
     * already in pendingMessages show at once, CacheLoadTask reads the disk cache on sendExecutor,
     * and loadMessages asks the server.
     */
    public final void openConversation(JSONObject conversation) {
        RenderTimingSampler sampler = perfTracer = new RenderTimingSampler();
        ThreadPoolExecutor executor = this.sendExecutor;
        // Cache loads still queued for a previously opened chat are dropped before they start.
        executor.getQueue().clear();
        ComposingIndicator indicator = this.composingIndicator;
        if (indicator != null) {
            indicator.stop();
        }
        typingState = "idle";
        // saveDraft reads currentConversation and inputField, so it must run before either
        // changes.
        saveDraft();
        this.currentConversation = conversation;
        tabFilter = "all";
        // A new open-chat generation, so work started for the previous chat now mismatches.
        sessionGeneration++;
        lastReadSeq = 0L;
        initialLoad = true;
        loadingEarlier = false;
        String id = currentConversationId();
        List empty = Collections.EMPTY_LIST;
        Collection cached = (Collection) pendingMessages.getOrDefault(id, empty);
        // Copied so the open list and the stored pendingMessages entry are separate objects.
        this.messages = new ArrayList<>(cached);
        buildPage(conversation.optString("title", "\u804a\u5929"),
                conversation.optString("kind").equals("group") ? conversation.optInt("member_count") + " \u4f4d\u6210\u5458" : "", true);
        headerBar.removeAllViews();
        headerBar.setBackgroundColor(-657162);
        setPaddingDp(headerBar, 10, 4, 10, 4);
        ArrayList all = this.conversations;
        int size = all.size();
        int unread = 0;
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            JSONObject object = (JSONObject) item;
            // The back button counts unread messages in other visible chats only. Example: 120
            // unread elsewhere shows "(99+)", and 0 shows no count.
            if (!object.optString("id").equals(currentConversationId()) && object.optInt("hidden") == 0) {
                unread += Math.max(0, object.optInt("unread"));
            }
        }
        TextView back = text(24, -16220325,
                new StringBuilder("\u2039")
                        .append(unread > 0
                                ? new StringBuilder(" (").append(unread > 99 ? "99+" : (Object) Integer.valueOf(unread)).append(")").toString()
                                : "").toString());
        back.setGravity(16);
        back.setContentDescription("\u8fd4\u56de\u6d88\u606f\u5217\u8868");
        back.setOnClickListener(new ChatActionClickListener2(this, 10));
        ViewGroup header = headerBar;
        int backWidth = dp(76);
        int backHeight = dp(48);
        header.addView(back, new LinearLayout.LayoutParams(backWidth, backHeight));
        ((ViewGroup) titleView.getParent()).removeView(titleView);
        ((ViewGroup) subtitleView.getParent()).removeView(subtitleView);
        // The title and subtitle views were detached from buildPage's column just above. That
        // column still held them after removeAllViews took it off the header, and a View can have
        // only one parent.
        LinearLayout titles = column();
        titles.setGravity(17);
        titleView.setGravity(17);
        titleView.setTextSize(20.0F);
        titleView.setMaxLines(1);
        TextView title = titleView;
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        title.setEllipsize(end);
        titles.addView(titleView);
        subtitleView.setVisibility(conversation.optString("kind").equals("group") ? 0 : 8);
        subtitleView.setGravity(17);
        subtitleView.setTextSize(12.0F);
        subtitleView.setTextColor(-8877695);
        setPaddingDp(subtitleView, 0, 3, 0, 0);
        if (conversation.optString("kind").equals("direct")) {
            subtitleView.setVisibility(0);
            TextView subtitle = subtitleView;
            String peerId = conversation.optString("peer_id");
            subtitle.setText(ChatUtils.getOnlineStatusText((JSONObject) peerStatus.get(peerId)));
        }
        // Runs after currentConversation is set, so the watch is created for this chat.
        startTypingWatch();
        titles.addView(subtitleView);
        ChatUtils.addSized(0, -2, 1.0F, headerBar, titles);
        TextView more = text(26, -16220325, "\u00b7\u00b7\u00b7");
        more.setGravity(17);
        more.setContentDescription("\u804a\u5929\u8be6\u60c5\u4e0e\u8bbe\u7f6e");
        more.setOnClickListener(new ChatActionClickListener2(this, 13));
        ViewGroup header2 = headerBar;
        int moreWidth = dp(76);
        int moreHeight = dp(48);
        header2.addView(more, new LinearLayout.LayoutParams(moreWidth, moreHeight));
        autoScroll = true;
        if (conversation.optString("kind").equals("group")) {
            String conversationId = currentConversationId();
            String userId = currentUserId();
            int generation = sessionGeneration;
            ApiClient client = this.api;
            SessionMatchCondition condition = new SessionMatchCondition(this, generation, conversationId, userId, 1);
            ActionConsumer onUpdate = new ActionConsumer(this, conversation, 3);
            NativeChatConsumer onError = new NativeChatConsumer(this, 13);
            // Group chats get an announcement panel above the list, which starts loading at once.
            GroupAnnouncementPanel panel = this.groupAnnouncement = new GroupAnnouncementPanel(this, client, conversationId, userId, condition, onUpdate, onError);
            contentColumn.addView(panel.header);
            this.groupAnnouncement.loadGroup();
        }
        if (isAssistant()) {
            titleView.setText("\u6587\u4ef6\u52a9\u624b");
            ViewGroup parent = (LinearLayout) titleView.getParent();
            parent.removeView(titleView);
            LinearLayout titleRow = row();
            titleRow.setGravity(17);
            IconView2 fileIcon = new IconView2(this, "file", -16220325);
            int iconWidth = dp(22);
            int iconHeight = dp(22);
            titleRow.addView(fileIcon, new LinearLayout.LayoutParams(iconWidth, iconHeight));
            titleView.setPadding(dp(7), 0, 0, 0);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            titleRow.addView(titleView);
            parent.addView(titleRow, 0);
            ViewGroup header3 = headerBar;
            // Removes the last header child, the "···" button added above, and puts a folder
            // button in its place.
            header3.removeViewAt(header3.getChildCount() - 1);
            FrameLayout folder = iconButton("folder", "\u6587\u4ef6\u52a9\u624b\u5168\u90e8\u6587\u4ef6", new ChatActionClickListener2(this, 4), 32);
            ViewGroup header4 = headerBar;
            int folderWidth = dp(76);
            int folderHeight = dp(48);
            header4.addView(folder, new LinearLayout.LayoutParams(folderWidth, folderHeight));
            TextView transferHint = text(12, -16220325,
                    "\u25a3  \u2194  \u25b1   \u5728\u624b\u673a\u4e0e\u7535\u8111\u4e4b\u95f4\uff0c\u8f7b\u677e\u4f20\u9012\u5185\u5bb9\u3002");
            transferHint.setGravity(17);
            transferHint.setBackground(rounded(-1641495, 10));
            setPaddingDp(transferHint, 6, 10, 6, 10);
            ViewGroup.MarginLayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.setMargins(dp(16), dp(4), dp(16), dp(8));
            contentColumn.addView(transferHint, hintParams);
            setPaddingDp(filterTabs = row(), 16, 0, 16, 0);
            contentColumn.addView(filterTabs);
            renderFilterTabs();
        }
        (loadEarlierButton = text(12, -8877695, "\u67e5\u770b\u66f4\u65e9\u6d88\u606f")).setGravity(17);
        setPaddingDp(loadEarlierButton, 0, 8, 0, 8);
        loadEarlierButton.setOnClickListener(new ChatActionClickListener2(this, 14));
        contentColumn.addView(loadEarlierButton);
        createMessageList(true);
        // The background color is stored per user in shared preferences, keyed by conversation id,
        // with a default when none is stored.
        this.messageList.setBackgroundColor(getSharedPreferences("chat-background-" + currentUserId(), 0).getInt(currentConversationId(), -657162));
        int generation = sessionGeneration;
        RecyclerView list = this.messageList;
        ChatAdapter adapter = chatAdapter;
        ArrayList current = this.messages;
        ArrayList snapshot = new ArrayList<>(current);
        RunnableTask rendered = new RunnableTask(this, generation, sampler, list, 3);
        // A snapshot is submitted, so later changes to messages do not alter what the differ
        // compares against.
        adapter.differ.submitList(snapshot, rendered);
        (scrollToLatestButton = text(14, -16220325, "\u2193  \u56de\u5230\u6700\u65b0")).setGravity(17);
        setPaddingDp(scrollToLatestButton, 10, 8, 10, 8);
        scrollToLatestButton.setVisibility(8);
        scrollToLatestButton.setOnClickListener(new ChatActionClickListener2(this, 15));
        contentColumn.addView(scrollToLatestButton);
        GroupAnnouncementPanel announcement = this.groupAnnouncement;
        if (announcement != null) {
            contentColumn.addView(announcement.mentionBar);
            GroupAnnouncementPanel panel = this.groupAnnouncement;
            int mentions = conversation.optInt("mentions");
            // The mention bar shows when the conversation reports mentions. renderMessages
            // recounts them later.
            panel.mentionBar.setVisibility(mentions > 0 ? 0 : 8);
        }
        setPaddingDp(replyPreview = text(12, -8877695, ""), 16, 10, 16, 10);
        replyPreview.setBackgroundColor(-1183253);
        replyPreview.setVisibility(8);
        replyPreview.setMaxLines(2);
        replyPreview.setEllipsize(end);
        replyPreview.setContentDescription("\u53d6\u6d88\u5f15\u7528");
        replyPreview.setOnClickListener(new ChatActionClickListener2(this, 16));
        contentColumn.addView(replyPreview);
        (selectionBar = column()).setBackgroundColor(-525579);
        selectionBar.setVisibility(8);
        ViewGroup selectionHeader = row();
        (selectionLabel = text(13, -16220325, "\u5df2\u9009\u62e90\u6761")).setGravity(16);
        setPaddingDp(selectionLabel, 16, 0, 0, 0);
        TextView label = selectionLabel;
        int labelHeight = dp(44);
        selectionHeader.addView(label, new LinearLayout.LayoutParams(0, labelHeight, 1.0F));
        Button cancel = button("\u53d6\u6d88", new ChatActionClickListener2(this, 17), false);
        int cancelWidth = dp(64);
        int cancelHeight = dp(44);
        selectionHeader.addView(cancel, new LinearLayout.LayoutParams(cancelWidth, cancelHeight));
        selectionBar.addView(selectionHeader);
        ViewGroup selectionActions = row();
        String[] batchActions = {"\u8f6c\u53d1", "\u6536\u85cf", "\u5220\u9664"};
        for (int j = 0; j < 3; j++) {
            String action = batchActions[j];
            Button actionButton = button(action, new ChatMenuClickListener2(1, this, action), false);
            int actionHeight = dp(48);
            selectionActions.addView(actionButton, new LinearLayout.LayoutParams(0, actionHeight, 1.0F));
        }
        selectionBar.addView(selectionActions);
        contentColumn.addView(selectionBar);
        LinearLayout inputBar = row();
        voiceBar = inputBar;
        inputBar.setBackgroundColor(-197125);
        setPaddingDp(inputBar, 8, 7, 8, 7);
        voiceMode = false;
        voiceRecording = false;
        FrameLayout toggle = iconButton("voiceCircle", "\u5207\u6362\u8bed\u97f3\u8f93\u5165", null, 28);
        voiceToggle = toggle;
        int toggleWidth = dp(48);
        int toggleHeight = dp(48);
        inputBar.addView(toggle, new LinearLayout.LayoutParams(toggleWidth, toggleHeight));
        (inputField = new EditText(this)).setTextSize(16.0F);
        inputField.setTextColor(-15193562);
        inputField.setHintTextColor(-6247757);
        inputField.setHint(isAssistant() ? "\u53d1\u9001\u6587\u5b57\u6216\u6587\u4ef6\u2026" : "\u53d1\u6d88\u606f\u2026");
        inputField.setMaxLines(5);
        inputField.setMaxHeight(dp(120));
        inputField.setVerticalScrollBarEnabled(true);
        inputField.setMinLines(1);
        // 147457 is TYPE_CLASS_TEXT with the cap-sentences and multi-line flags.
        inputField.setInputType(147457);
        // Input is capped at 4000 characters.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        GradientDrawable inputBackground = rounded(-1, 18);
        inputBackground.setStroke(dp(1), -1775129);
        inputField.setBackground(inputBackground);
        EditText input = inputField;
        View toggleView = toggle;
        setPaddingDp(input, 12, 10, 12, 10);
        ViewGroup.MarginLayoutParams inputParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        inputParams.setMargins(dp(4), 0, dp(4), 0);
        inputBar.addView(inputField, inputParams);
        (this.voiceButton = text(16, -15193562, "\u6309\u4f4f\u8bf4\u8bdd")).setGravity(17);
        this.voiceButton.setBackground(rounded(-1117457, 12));
        this.voiceButton.setVisibility(8);
        int voiceHeight = dp(44);
        ViewGroup.MarginLayoutParams voiceParams = new LinearLayout.LayoutParams(0, voiceHeight, 1.0F);
        voiceParams.setMargins(dp(4), 0, dp(4), 0);
        inputBar.addView(this.voiceButton, voiceParams);
        this.voiceButton.setOnTouchListener(new VoiceRecordTouchListener(this, 0));
        FrameLayout emojiButton = iconButton("smile", "\u9009\u62e9\u8868\u60c5", new ActionClickListener5(this, toggleView, 28), 28);
        int emojiWidth = dp(48);
        int emojiHeight = dp(48);
        inputBar.addView(emojiButton, new LinearLayout.LayoutParams(emojiWidth, emojiHeight));
        FrameLayout plus = iconButton("plus", "\u66f4\u591a\u804a\u5929\u529f\u80fd", new ChatActionClickListener2(this, 11), 28);
        int plusWidth = dp(48);
        int plusHeight = dp(48);
        inputBar.addView(plus, new LinearLayout.LayoutParams(plusWidth, plusHeight));
        Button send = button("\u53d1\u9001", new ChatActionClickListener2(this, 12), true);
        send.setMinWidth(0);
        send.setMinimumWidth(0);
        setPaddingDp(send, 8, 0, 8, 0);
        int sendWidth = dp(60);
        int sendHeight = dp(44);
        inputBar.addView(send, new LinearLayout.LayoutParams(sendWidth, sendHeight));
        // Send starts hidden. A text watcher holding the send and plus buttons switches between
        // them as the text changes.
        send.setVisibility(8);
        TextView inputText = inputField;
        Releasable sendToggle = new Releasable(this, send, plus, 7);
        inputText.addTextChangedListener(new ChangeWatcher(13, sendToggle));
        inputField.setOnTouchListener(new VoiceRecordTouchListener(this, 1));
        toggleView.setOnClickListener(new DialogClickListener2(this, send, plus, toggleView, 9));
        rootLayout.addView(inputBar);
        // System conversations keep no visible input bar, matching the rule in updateSelectionUi.
        if ("system".equals(conversation.optString("kind"))) {
            inputBar.setVisibility(8);
        }
        (attachPanelLayout = column()).setBackgroundColor(-197125);
        attachPanelLayout.setVisibility(8);
        rootLayout.addView(attachPanelLayout);
        String conversationId = currentConversationId();
        String userId = currentUserId();
        int sessionGen = sessionGeneration;
        long seq = eventSeq;
        TextView watched = inputField;
        List emojiEntries = EmojiRenderer.emojis;
        // This watcher is attached before the draft is restored, so it also sees the restored
        // text.
        watched.addTextChangedListener(new ChangeWatcher(2, watched));
        // The draft is restored before the draft-change watcher below is added, so putting the
        // text back does not count as an edit.
        inputField.setText((CharSequence) drafts.getOrDefault(conversationId, ""));
        ChatActionRunnable draftChanged = new ChatActionRunnable(this, 24);
        TextView draftWatched = inputField;
        Releasable draftTask = new Releasable(this, conversationId, draftChanged, 8);
        draftWatched.addTextChangedListener(new ChangeWatcher(13, draftTask));
        boolean noMessages = this.messages.isEmpty();
        // The sampler records whether messages were already in memory or must come from the disk
        // cache.
        sampler.mark(noMessages ? "cache_queued" : "memory_ready");
        // The task gets the session generation and eventSeq of this moment along with the ids.
        executor.execute(new CacheLoadTask(this, sampler, noMessages, userId, conversationId, sessionGen, seq));
        loadMessages(false);
    }

    /**
     * Returns an empty string when signed out; guards elsewhere compare against it.
     */
    public final String currentUserId() {
        JSONObject user = this.currentUser;
        if (user == null) {
            return "";
        }
        return user.optString("id");
    }

    public final void setPaddingDp(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * Writes the last 120 messages of a conversation to disk on ioExecutor. Nothing is written
     * without a user id or a conversation id. Example: 150 messages write indices 30 to 149.
     */
    public final void saveMessageCache(String conversationId, ArrayList list) {
        String userId = currentUserId();
        if (!userId.isEmpty() && !conversationId.isEmpty()) {
            ArrayList recent = new ArrayList<>();
            for (int i = Math.max(0, list.size() - 120); i < list.size(); i++) {
                JSONObject message = (JSONObject) list.get(i);
                // Top-level copy: keys go into new objects, so later put calls on the live
                // messages do not change what the background task writes. Nested objects and
                // arrays are still shared.
                JSONObject copy = new JSONObject();
                try {
                    Iterator<String> keys = message.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        copy.put(key, message.opt(key));
                    }
                } catch (JSONException e) {
                    // A message whose copy fails is left out of the cache.
                    continue;
                }
                recent.add(copy);
            }
            JsonResultRunnable task = new JsonResultRunnable(this, userId, conversationId, recent, 7);
            ioExecutor.execute(task);
        }
    }

    /**
     * Merges a server conversation list with local edits still in flight. For keys in knownIds,
     * the local object replaces the server's entry in place. Local entries the server did not
     * return are appended at the end in HashMap order. Example: server [a, b] with local pending
     * b′ and c gives [a, b′, c].
     */
    public final ArrayList mergePendingConversations(ArrayList list) {
        HashMap pending = new HashMap<>();
        ArrayList all = this.conversations;
        int size = all.size();
        int index = 0;
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            JSONObject object = (JSONObject) item;
            String key = currentUserId() + ":" + object.optString("id");
            if (knownIds.contains(key)) {
                pending.put(object.optString("id"), object);
            }
        }
        ArrayList merged = new ArrayList<>();
        int size2 = list.size();
        while (index < size2) {
            Object item = list.get(index);
            index++;
            JSONObject object = (JSONObject) item;
            JSONObject local = (JSONObject) pending.remove(object.optString("id"));
            if (local != null) {
                object = local;
            }
            merged.add(object);
        }
        merged.addAll(pending.values());
        return merged;
    }

    /**
     * Redraws one row of the open conversation, found by id in the differ's list. It does nothing
     * for another conversation or an unknown id.
     */
    public final void refreshMessageRow(String conversationId, String messageId) {
        if (conversationId.equals(currentConversationId()) && chatAdapter != null) {
            for (int i = 0; i < chatAdapter.differ.getCurrentList().size(); i++) {
                if (messageId.equals(((JSONObject) chatAdapter.differ.getCurrentList().get(i)).optString("id"))) {
                    chatAdapter.notifyItemRangeChanged(i, 1);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the four filter tabs. The tab equal to tabFilter is drawn selected, and each tab
     * passes its value to ChatMenuClickListener2.
     */
    public final void renderFilterTabs() {
        filterTabs.removeAllViews();
        String[] labels = {"\u5168\u90e8", "\u6587\u4ef6", "\u56fe\u7247", "\u6587\u5b57"};
        String[] values = {"all", "file", "image", "text"};
        for (int i = 0; i < 4; i++) {
            String value = values[i];
            String label = labels[i];
            TextView tab = text(14, value.equals(tabFilter) ? -1 : -8877695, label);
            tab.setGravity(17);
            tab.setBackground(rounded(value.equals(tabFilter) ? -10444920 : -1182483, 20));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1.0F);
            params.rightMargin = dp(8);
            filterTabs.addView(tab, params);
            tab.setOnClickListener(new ChatMenuClickListener2(0, this, value));
        }
    }

    /**
     * Draws the open conversation's messages after a change, and does nothing when no conversation
     * is open. It updates the mention bar, stores a snapshot in pendingMessages, writes the disk
     * cache, and submits the filtered list. RefreshTask receives the generation, scroll flag,
     * sampler and reason.
     */
    public final void renderMessages(String reason, boolean scroll) {
        if (currentConversation == null) {
            return;
        }
        if (this.groupAnnouncement != null) {
            ArrayList all = this.messages;
            int size = all.size();
            int visible = 0;
            int mentions = 0;
            int i = 0;
            while (i < size) {
                Object item = all.get(i);
                i++;
                JSONObject object = (JSONObject) item;
                if (GroupAnnouncementPanel.isMentioned(currentUserId(), object)) {
                    mentions++;
                }
            }
            GroupAnnouncementPanel panel = this.groupAnnouncement;
            // The bar shows when either the counted mentions or the conversation's own mention
            // count is positive.
            int max = Math.max(mentions, currentConversation.optInt("mentions"));
            panel.mentionBar.setVisibility(max <= 0 ? 8 : visible);
        }
        String id = currentConversationId();
        ArrayList snapshot = new ArrayList<>(this.messages);
        // This snapshot is what openConversation shows when the chat is opened again.
        pendingMessages.put(id, snapshot);
        saveMessageCache(currentConversationId(), this.messages);
        int generation = sessionGeneration;
        RenderTimingSampler sampler = this.perfTracer;
        ChatAdapter adapter = chatAdapter;
        ArrayList visibleList = visibleMessages();
        RefreshTask refresh = new RefreshTask(this, generation, scroll, sampler, reason);
        adapter.differ.submitList(visibleList, refresh);
    }

    /**
     * Redraws with reason "update".
     */
    public final void refreshMessages(boolean scroll) {
        renderMessages("update", scroll);
    }

    /**
     * Pushes peerStatus into the contacts panel as a copy, and into a direct chat's subtitle. The
     * subtitle shows the recording or typing text when typingState says so, and otherwise the
     * online text. Its color marks online only when a peer entry exists and its online flag is
     * true.
     */
    public final void updatePeerStatus() {
        ContactsPanel panel = contactPicker;
        HashMap status = this.peerStatus;
        if (panel != null) {
            panel.peerStatus = new HashMap<>(status);
            panel.adapter.notifyDataSetChanged();
        }
        JSONObject conversation = this.currentConversation;
        if (conversation != null && "direct".equals(conversation.optString("kind")) && subtitleView != null) {
            JSONObject peer = (JSONObject) status.get(this.currentConversation.optString("peer_id"));
            subtitleView.setVisibility(0);
            subtitleView.setText(typingState.equals("recording") ? "\u5bf9\u65b9\u6b63\u5728\u8bb2\u8bdd\u2026"
                    : typingState.equals("typing") ? "\u5bf9\u65b9\u6b63\u5728\u8f93\u5165\u2026" : ChatUtils.getOnlineStatusText(peer));
            subtitleView.setTextColor(peer != null && peer.optBoolean("online") ? -16220325 : -8877695);
        }
    }

    /**
     * Builds a new list in which each entry with that id is replaced and all others keep their
     * order. With no match, the new list has the same entries.
     */
    public final void replaceConversation(String id, JSONObject replacement) {
        ArrayList list = new ArrayList<>();
        ArrayList all = this.conversations;
        int size = all.size();
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            JSONObject object = (JSONObject) item;
            if (id.equals(object.optString("id"))) {
                object = replacement;
            }
            list.add(object);
        }
        this.conversations = list;
    }

    /**
     * Updates the first message in a conversation that has this client_id and was sent by the
     * current user. Without a replacement, the message is deep-copied through its JSON text so the
     * stored object is not edited. newStatus, when given, goes into local_status of the result.
     * The new list is stored for that conversation, then drawn or cached.
     */
    public final void updateLocalMessage(String targetId, String clientId, String newStatus, JSONObject replacement) {
        eventSeq += 1L;
        boolean current = targetId.equals(currentConversationId());
        HashMap cached = this.pendingMessages;
        Collection source = current ? messages : (Collection) cached.getOrDefault(targetId, Collections.EMPTY_LIST);
        ArrayList updated = new ArrayList<>(source);
        int i = 0;
        while (i < updated.size()) {
            // Messages from other senders never match, even with the same client_id.
            if (!clientId.equals(((JSONObject) updated.get(i)).optString("client_id"))
                    || !currentUserId().equals(((JSONObject) updated.get(i)).optString("sender_id"))) {
                i++;
                continue;
            }
            try {
                if (replacement == null) {
                    String json = ((JSONObject) updated.get(i)).toString();
                    replacement = new JSONObject(json);
                }
                if (newStatus != null) {
                    replacement.put("local_status", newStatus);
                }
                updated.set(i, replacement);
            } catch (Exception ignored) {
            }
            // A failure leaves that message as it was; either way the loop ends at the first
            // match.
            break;
        }
        // Stored even for the open conversation.
        cached.put(targetId, updated);
        if (targetId.equals(currentConversationId())) {
            messages = updated;
            // Scrolls only if the user was already at the bottom.
            refreshMessages(isAtBottom());
        } else {
            saveMessageCache(targetId, updated);
        }
    }

    /**
     * A solid rounded rect whose corner radius is given in dp.
     */
    public final GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public final LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(16);
        return layout;
    }

    /**
     * Applies a batch action to each selected message in turn, one request per step. It continues
     * only while the same user, the same open-chat generation and selection mode hold; otherwise
     * it just clears processingSelection. At the end it leaves selection mode, reports how many
     * were done, and reloads.
     */
    public final void applyBatchAction(String action, ArrayList list, int index, String targetId, String sourceId, String userId, int generation) {
        if (userId.equals(currentUserId()) && generation == sessionGeneration && selectionMode) {
            if (index >= list.size()) {
                processingSelection = false;
                selectionMode = false;
                selectedIds.clear();
                updateSelectionUi();
                toast("\u5df2" + action + list.size() + "\u6761\u6d88\u606f");
                loadMessages(false);
                return;
            }
            String messageId = ((JSONObject) list.get(index)).optString("id");
            ActionResultCallback next = new ActionResultCallback(this, userId, generation, index, action, targetId, messageId, list, sourceId);
            // The first batch label sends through SessionCookieTask like forwardNext. Its request
            // id is stored per user, target and message, so a retry reuses it.
            if (action.equals("\u8f6c\u53d1")) {
                String key = userId + ":" + targetId + ":" + messageId;
                IdGenerator generator = new IdGenerator(2);
                String requestId = (String) idGenerators.computeIfAbsent(key, generator);
                ApiClient client = this.api;
                SessionCookieTask forward = new SessionCookieTask(this, userId, targetId, messageId, requestId, 1);
                client.submit(client.uploadQueue, forward, next);
                return;
            }
            if (action.equals("\u6536\u85cf")) {
                // The second batch label PUTs saved true to /chat/favorites for the message.
                this.api.post("PUT", "/chat/favorites/" + Uri.encode(messageId), ApiClient.jsonOf("saved", Boolean.TRUE), next);
                return;
            }
            // Any other label hides the message in the source conversation.
            this.api.post("POST", "/chat/conversations/" + Uri.encode(sourceId) + "/messages/" + Uri.encode(messageId) + "/action",
                    ApiClient.jsonOf("action", "hide"), next);
            return;
        }
        processingSelection = false;
    }

    /**
     * Opens a FriendAddView as a full-screen dialog after closing any open FriendAddView or
     * GroupCreateDialog. The view holds a check bound to the current user id, and nothing shows if
     * canSearch fails.
     */
    public final void showLoginDialog() {
        FriendAddView previous = friendAddView;
        if (previous != null) {
            previous.close();
        }
        GroupCreateDialog createGroup = groupCreateDialog;
        if (createGroup != null) {
            createGroup.close();
        }
        String userId = currentUserId();
        FriendAddView view = new FriendAddView(this, api, new ChatActiveCheck(1, this, userId), new ChatActionRunnable(this, 8),
                new ChatActionRunnable(this, 9), new NativeChatConsumer(this, 7), new NativeChatConsumer(this, 8));
        friendAddView = view;
        // If canSearch() fails, no dialog is shown.
        if (!view.canSearch()) {
            return;
        }
        Dialog dialog = view.dialog = new Dialog(view.activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = view.root;
        dialog.setContentView(root);
        view.dialog.setOnDismissListener(new DismissListener(3, view));
        view.dialog.show();
        Window window = view.dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            // Draws behind the system bars. The insets listener and soft input mode 16 (adjust
            // resize) keep the content and the keyboard clear of them.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            f_2 insetsListener = new f_2(7);
            ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
            window.setSoftInputMode(16);
            window.setStatusBarColor(-656135);
            window.setNavigationBarColor(-656135);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        ResponseHandler callback = new ResponseHandler(1, view);
        // The view's own client fetches /chat/me after the dialog is up.
        view.api.get("/chat/me", callback);
    }

    /**
     * Stores the input text for the open conversation in memory and queues it to disk. Tab pages
     * set inputField to null, so calling it there does nothing.
     */
    public final void saveDraft() {
        if (inputField != null && currentConversation != null && currentUser != null) {
            String userId = currentUserId();
            String conversationId = currentConversationId();
            String draft = inputField.getText().toString();
            drafts.put(conversationId, draft);
            JsonResultRunnable task = new JsonResultRunnable(this, userId, conversationId, draft, 6);
            ioExecutor.execute(task);
        }
    }

    /**
     * Adds a divider and a five-item bottom bar to rootLayout. The tabs array maps position to tab
     * id, so the third item sends 4 and the fourth sends 2. selected is a tab id, and -1 selects
     * none. The selected item uses the accent color, and tab 4 gets the filled game icon.
     */
    public final void addBottomBar(int selected) {
        View divider = new View(this);
        divider.setBackgroundColor(-1643800);
        rootLayout.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout bar = bottomBar = row();
        bar.setBackgroundColor(-1);
        setPaddingDp(bar, 0, 6, 0, 4);
        ViewGroup group = bar;
        String gameIcon = selected == 4 ? "gamepadFilled" : "gamepad";
        String[] labels = {"\u6d88\u606f", "\u8054\u7cfb\u4eba", "\u4ea4\u6613\u6e38\u620f", "\u76f4\u64ad", "\u6211\u7684"};
        String[] icons = {"message", "person", gameIcon, "authLive", "person"};
        int[] tabs = {0, 1, 4, 2, 3};
        for (int i = 0; i < 5; i++) {
            int tab = tabs[i];
            int color;
            if (tab == selected) {
                color = -16754621;
            } else {
                color = -8090487;
            }
            LinearLayout item = column();
            item.setGravity(17);
            item.setContentDescription(labels[i]);
            item.setSelected(tab == selected);
            FrameLayout iconFrame = new FrameLayout(this);
            if (tab == selected) {
                iconFrame.setBackground(rounded(-2626593, 14));
            }
            iconFrame.addView(new IconView2(this, icons[i], color), new FrameLayout.LayoutParams(dp(24), dp(24), 17));
            ArrayList all = this.conversations;
            int size = all.size();
            boolean hasUnread = false;
            int j = 0;
            while (j < size) {
                Object entry = all.get(j);
                j++;
                JSONObject object = (JSONObject) entry;
                if (object.optInt("hidden") == 0 && object.optInt("unread") > 0) {
                    hasUnread = true;
                }
            }
            // The first item shows a dot when any visible chat has unread messages and a different
            // tab is selected.
            if (i == 0 && hasUnread && selected != 0) {
                View dot = new View(this);
                dot.setBackground(rounded(-43698, 5));
                iconFrame.addView(dot, new FrameLayout.LayoutParams(dp(7), dp(7), 8388661));
            }
            if (i == 1) {
                PendingBadgeView badge = new PendingBadgeView(this);
                float density = badge.getResources().getDisplayMetrics().density;
                badge.setTextSize(10.0F);
                badge.setTextColor(-1);
                badge.setGravity(17);
                float minSize = 18.0F * density;
                badge.setMinWidth(Math.round(minSize));
                badge.setMinHeight(Math.round(minSize));
                float padding = 4.0F * density;
                badge.setPadding(Math.round(padding), 0, Math.round(padding), 0);
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setColor(-40357);
                badgeBackground.setCornerRadius(density * 12.0F);
                badge.setBackground(badgeBackground);
                badge.setCount(0);
                // badgeView points at the new badge so later count changes reach it.
                badgeView = badge;
                badge.setCount(friendRequestCount);
                iconFrame.addView(badgeView, new FrameLayout.LayoutParams(-2, -2, 8388661));
            }
            item.addView(iconFrame, new LinearLayout.LayoutParams(dp(46), dp(27)));
            TextView label = text(11, color, labels[i]);
            label.setTypeface(null, tab == selected ? 1 : 0);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(-2626593), null, rounded(-1, 12)));
            label.setGravity(17);
            setPaddingDp(label, 0, 4, 0, 0);
            item.addView(label);
            group.addView(item, new LinearLayout.LayoutParams(0, dp(52), 1.0F));
            item.setOnClickListener(new ChatActionClickListener(this, tab, 1));
        }
        rootLayout.addView(group);
    }

    /**
     * Launches the scanner through qrLauncher with QR codes only and QingScanActivity as the
     * capture screen. Beep is off and orientation is not locked, and the prompt text goes into the
     * extras.
     */
    public final void startQrScan() {
        ActivityResultLauncher launcher = qrLauncher;
        ScanOptions request = new ScanOptions();
        request.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
        request.setCaptureActivity(QingScanActivity.class);
        HashMap extras = (HashMap) request.getMoreExtras();
        extras.put("PROMPT_MESSAGE", "\u5c06\u4e8c\u7ef4\u7801\u653e\u5165\u6846\u5185");
        Boolean off = Boolean.FALSE;
        request.addExtra("BEEP_ENABLED", off);
        request.addExtra("SCAN_ORIENTATION_LOCKED", off);
        launcher.launch(request);
    }

    /**
     * Applies a hide or recall event. Under the store's lock it drops events with no conversation
     * or id, with any other action, or a recall without a positive recalledAt. A stored hide is
     * kept, and an identical repeat is ignored. Otherwise the event is recorded and the map
     * trimmed. Affected messages are then filtered from the open list or the cached list, or by a
     * disk task when neither holds the chat.
     */
    public final void applyMessageAction(JSONObject event) {
        SavedAccountStore store = this.messageCache;
        synchronized (store) {
            String conversation = event.optString("conversation");
            String id = event.optString("id");
            String action = event.optString("action");
            if (conversation.isEmpty() || id.isEmpty() || !action.equals("hide") && !action.equals("recall")
                    || action.equals("recall") && event.optLong("recalledAt") <= 0L) {
                return;
            }
            String key = conversation + ":" + id;
            JSONObject existing = (JSONObject) ((LinkedHashMap) store.host).get(key);
            // A later recall never replaces a stored hide, but a different recall for the same key
            // replaces an earlier one.
            if (existing != null
                    && (existing.optString("action").equals("hide") || existing.toString().equals(event.toString()))) {
                return;
            }
            ((LinkedHashMap) store.host).put(key, event);
            // Replacing an existing key keeps its insertion position in a LinkedHashMap, so only
            // new keys go to the end. The oldest keys are then removed until 512 remain.
            while (((LinkedHashMap) store.host).size() > 512) {
                LinkedHashMap actions = (LinkedHashMap) store.host;
                actions.remove(actions.keySet().iterator().next());
            }
        }
        eventSeq += 1L;
        String conversation = event.optString("conversation");
        String userId = currentUserId();
        if (conversation.equals(currentConversationId())) {
            // Playback stops before the list changes.
            audioPlayer.stop();
            messages = this.messageCache.filterHiddenMessages(conversation, messages);
            refreshMessages(false);
            return;
        }
        if (pendingMessages.containsKey(conversation)) {
            ArrayList list = this.messageCache.filterHiddenMessages(conversation, (List) pendingMessages.get(conversation));
            pendingMessages.put(conversation, list);
            saveMessageCache(conversation, list);
            return;
        }
        // When the chat is in neither list, ChatTask mode 2 works on its disk copy.
        ioExecutor.execute(new ChatTask(this, 2, userId, conversation));
    }

    /**
     * Sends one message with its body and client id, plus attachmentId and replyTo when the
     * message has them. The local copy is set to "sending" first, and MessageCallback mode 1 gets
     * the client id to find it again.
     */
    public final void postMessage(String conversationId, JSONObject message) {
        String userId = currentUserId();
        String clientId = message.optString("client_id");
        JSONObject body = ApiClient.jsonOf("body", message.optString("body"), "clientId", message.optString("client_id"));
        try {
            if (!ApiClient.optStringOrEmpty("attachment_id", message).isEmpty()) {
                body.put("attachmentId", message.optString("attachment_id"));
            }
            if (!ApiClient.optStringOrEmpty("reply_to", message).isEmpty()) {
                body.put("replyTo", message.optString("reply_to"));
            }
        } catch (Exception ignored) {
        }
        // Sets "sending" even when the message already has it.
        updateLocalMessage(conversationId, clientId, "sending", null);
        api.post("POST", ChatUtils.concat("/chat/conversations/", conversationId, "/messages"), body,
                new MessageCallback(this, userId, conversationId, clientId, 1));
    }

    /**
     * Applies a role change only for the signed-in user. If the agent flag turns false while
     * filter 3 is active, the filter drops to 0. No redraw happens here.
     */
    public final void updateServiceRole(JSONObject event) {
        boolean roleChanged = false;
        if (currentUser != null && currentUser.optString("id").equals(event.optString("user_id"))) {
            boolean isService = event.optBoolean("service_agent", false);
            roleChanged = ChatUtils.isServiceAgent(currentUser) != isService;
            try {
                currentUser.put("service_agent", isService);
            } catch (JSONException ignored) {
            }
        }
        if (roleChanged && !ChatUtils.isServiceAgent(currentUser) && roleFilter == 3) {
            roleFilter = ZERO;
        }
    }

    /**
     * Uploads the first uri and hands the rest to MessageSendCallback. It needs a non-empty list
     * and the same user still signed in; while another upload runs it only shows a toast. The list
     * is changed in place: with three uris, the first is sent and the callback keeps two.
     */
    public final void uploadFiles(ArrayList uris, String conversationId, String userId, boolean asImage) {
        if (!uris.isEmpty() && userId.equals(currentUserId())) {
            if (this.uploading) {
                toast("\u8bf7\u7b49\u5f85\u5f53\u524d\u4e0a\u4f20\u5b8c\u6210");
                return;
            }
            this.uploading = true;
            Uri uri = (Uri) uris.remove(0);
            ApiClient client = this.api;
            ImageUploadTask upload = new ImageUploadTask(this, conversationId, uri, asImage);
            MessageSendCallback callback = new MessageSendCallback(this, userId, conversationId, uris, asImage);
            client.submit(client.uploadQueue, upload, callback);
        }
    }

    public final void showContactsPage() {
        tabMode = 1;
        // inputField is null, so saveDraft treats this page as having no composer.
        inputField = null;
        buildPage("\u8054\u7cfb\u4eba", "", false);
        buildTabHeader("\u8054\u7cfb\u4eba", "\u6dfb\u52a0\u597d\u53cb", new ChatActionClickListener2(this, 8));
        String userId = currentUserId();
        ContactsPanel panel = new ContactsPanel(this, mediaLoader, new ChatCallback(this));
        contactPicker = panel;
        panel.peerStatus = new HashMap<>(peerStatus);
        MomentsAdapter adapter = panel.adapter;
        adapter.notifyDataSetChanged();
        // Negative counts show as 0, and only the first row is rebound for the change.
        panel.requestCount = Math.max(0, friendRequestCount);
        adapter.notifyItemRangeChanged(0, 1);
        ChatDialogManager manager = new ChatDialogManager(this, api, new ChatStateCondition(this, panel, userId), new ChatActionRunnable(this, 12),
                new NativeChatConsumer(this, 7), new NativeChatConsumer(this, 8));
        dialogManager = manager;
        manager.pendingAction = new ChatActionRunnable(this, 13);
        ChatActionRunnable refresh = new ChatActionRunnable(this, 14);
        manager.searchKeyword = userId;
        manager.reloadAction = refresh;
        contentColumn.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        addBottomBar(1);
        loadContacts();
    }

    /**
     * True when the list cannot scroll further down, which also holds for a list shorter than the
     * screen. False when there is no list.
     */
    public final boolean isAtBottom() {
        View list = this.messageList;
        return list != null && !list.canScrollVertically(1);
    }

    /**
     * Builds the chat list page with the home view's adapter first and chatAdapter second in a
     * ConcatAdapter, so the home view scrolls with the rows. Filters reset to all with unread-only
     * off, while searchKeyword keeps its value.
     */
    public final void showChatListPage() {
        tabMode = 0;
        inputField = null;
        buildPage("\u671f\u804a", "", false);
        buildTabHeader("\u671f\u804a", "\u6dfb\u52a0", new ChatActionClickListener2(this, 9));
        unreadOnly = false;
        createMessageList(false);
        roleFilter = 0;
        rootLayout.setBackgroundColor(-329742);
        headerBar.setBackgroundColor(-329742);
        this.messageList.setBackgroundColor(-329742);
        this.messageList.setPadding(dp(12), dp(2), dp(12), dp(18));
        ChatHomeView home = homeView = new ChatHomeView(this, new ChatCallback(this));
        RecyclerView list = this.messageList;
        RecyclerView.Adapter[] adapters = {new MomentsAdapter(3, home), chatAdapter};
        list.setAdapter(new ConcatAdapter(adapters));
        renderConversationList();
        addBottomBar(0);
    }

    /**
     * Opens a message's attachment, or does nothing without attachment_id. The url is the file
     * path on the API origin with inline=1. Images open a full-screen zoomable preview, video and
     * audio open the player, and any other mime type opens a download dialog. Audio playback stops
     * first in every case.
     */
    public final void openAttachment(JSONObject message) {
        String attachmentId = ApiClient.optStringOrEmpty("attachment_id", message);
        if (!attachmentId.isEmpty()) {
            String url = ApiClient.origin() + "/api/chat/files/" + Uri.encode(attachmentId) + "?inline=1";
            AudioPlayer player = this.audioPlayer;
            if (player != null) {
                player.stop();
            }
            if (message.optString("file_mime").startsWith("image/")) {
                ImageLoader loader = mediaLoader;
                long fileSize = message.optLong("file_size");
                ChatPayloadTask save = new ChatPayloadTask(this, url, message, 1);
                ChatActionRunnable2 forward = new ChatActionRunnable2(this, message, 0);
                Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(1);
                layout.setBackgroundColor(-16777216);
                TextView back = ChatUtils.createLabel(this, "\u2039 \u8fd4\u56de");
                back.setGravity(16);
                layout.addView(back, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 48)));
                back.setOnClickListener(new DismissOnClickListener(dialog, 1));
                ZoomableImageView image = new ZoomableImageView(this);
                layout.addView(image, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                loader.loadIntoView(image, url, 1600, false);
                LinearLayout actions = new LinearLayout(this);
                actions.setGravity(16);
                actions.setPadding(ChatUtils.dpToPx(this, 16), ChatUtils.dpToPx(this, 12), ChatUtils.dpToPx(this, 16), ChatUtils.dpToPx(this, 24));
                // The original-size button appears only for files over 1048576 bytes (1 MiB).
                // Otherwise it stays INVISIBLE (4), keeping its space so the other buttons do not
                // move.
                View original = ChatUtils.createLabel(this, fileSize > 1048576L ? "\u67e5\u770b\u539f\u56fe " + ChatUtils.formatFileSize(fileSize) : "");
                actions.addView(original, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 48), 1.0F));
                original.setVisibility(fileSize > 1048576L ? 0 : 4);
                ViewGroup group = layout;
                original.setOnClickListener(new DialogClickListener2(loader, image, url, original, 6));
                View forwardButton = ChatUtils.createLabel(this, "\u8f6c\u53d1");
                View downloadButton = ChatUtils.createLabel(this, "\u4e0b\u8f7d");
                actions.addView(forwardButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 64), ChatUtils.dpToPx(this, 48)));
                actions.addView(downloadButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 64), ChatUtils.dpToPx(this, 48)));
                forwardButton.setOnClickListener(new ActionClickListener5(dialog, forward, 22));
                downloadButton.setOnClickListener(new ActionClickListener3(10, save));
                group.addView(actions);
                dialog.setContentView(group);
                dialog.show();
                // Kept so onPause can dismiss it.
                previewDialog = dialog;
                return;
            }
            if (!message.optString("file_mime").startsWith("video/")
                    && !message.optString("file_mime").startsWith("audio/")) {
                FileDownloadDialog previous = downloadDialog;
                if (previous != null) {
                    previous.close();
                }
                String userId = currentUserId();
                FileDownloadDialog download = new FileDownloadDialog(this, new ChatActiveCheck(7, this, userId));
                downloadDialog = download;
                String fileName = message.optString("file_name", "\u6587\u4ef6");
                ChatPayloadTask save = new ChatPayloadTask(this, url, message, 3);
                download.fileUrl = url;
                download.fileName = fileName;
                // The cookie for the file url is read from the WebView cookie store and given to
                // the download.
                download.token = CookieManager.getInstance().getCookie(url);
                NativeChatActivity activity = download.activity;
                LinearLayout body = ChatUtils.createVerticalLayout(activity);
                int padding = ChatUtils.dpToPx(activity, 24.0F);
                body.setPadding(padding, padding, padding, padding);
                body.addView(download.statusText = ChatUtils.createTextView(activity, "\u6b63\u5728\u51c6\u5907\u6587\u4ef6\u2026", 14, -8682882));
                (download.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)).setMax(100);
                download.progressBar.setIndeterminate(true);
                body.addView(download.progressBar, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 24.0F)));
                (download.dialog = new AlertDialog.Builder(activity).setTitle(fileName).setView(body)
                        .setNegativeButton("\u53d6\u6d88", new DialogClickListener(5, download))
                        .setNeutralButton("\u4fdd\u5b58\u6587\u4ef6", new DialogChoiceListener(download, save, 4))
                        .setPositiveButton("\u91cd\u8bd5", null).create()).setOnCancelListener(new CancelDispatchListener(0, download));
                download.dialog.show();
                // The positive button's listener is replaced after show(), since AlertDialog
                // buttons exist only then. A listener set this way does not dismiss the dialog
                // when tapped.
                download.dialog.getButton(-1).setOnClickListener(new ActionClickListener3(6, download));
                download.startDownload();
                return;
            }
            VideoPlayer video = audioController;
            message.optString("file_name", "\u5a92\u4f53\u6d88\u606f");
            ChatPayloadTask save = new ChatPayloadTask(this, url, message, 2);
            ChatActionRunnable2 forward = new ChatActionRunnable2(this, message, 1);
            Activity activity = video.activity;
            NativeChatActivity chatActivity = video.activity;
            // Earlier playback is released first. Nothing is built if the player is released or
            // the activity is finishing.
            video.release();
            if (!video.released && !activity.isFinishing()) {
                video.videoUrl = url;
                video.requestedOrientation = activity.getRequestedOrientation();
                (video.container = new FrameLayout(activity)).setBackgroundColor(-16777216);
                TextureView texture = video.textureView = new TextureView(activity);
                video.container.addView(texture, new FrameLayout.LayoutParams(-1, -1));
                video.textureView.setOnClickListener(new ClickListener(video, 0));
                (video.pauseOverlay = video.createButton("play", "\u64ad\u653e\u89c6\u9891", new PlaybackTask(video, 1)))
                        .setBackground(ChatUtils.createRoundedBackground(activity, 1996488704, 32));
                video.pauseOverlay.setVisibility(8);
                video.container.addView(video.pauseOverlay, new FrameLayout.LayoutParams(video.dp(64), video.dp(64), 17));
                (video.statusText = ChatUtils.createTextView(activity, "\u6b63\u5728\u52a0\u8f7d\u89c6\u9891\u2026", 13, -1)).setGravity(17);
                video.statusText.setPadding(video.dp(24), 0, video.dp(24), 0);
                video.statusText.setOnClickListener(new ClickListener(video, 1));
                video.container.addView(video.statusText, new FrameLayout.LayoutParams(-1, video.dp(80), 17));
                video.topBar = ChatUtils.createVerticalLayout(activity);
                LinearLayout toolbar = ChatUtils.createCenteredRow(activity);
                toolbar.setBackgroundColor(1996488704);
                toolbar.addView(video.createButton("back", "\u8fd4\u56de\u804a\u5929", new PlaybackTask(video, 2)));
                TextView videoTitle = ChatUtils.createTextView(activity, "\u89c6\u9891", 15, -1);
                videoTitle.setGravity(17);
                toolbar.addView(videoTitle, new LinearLayout.LayoutParams(0, video.dp(48), 1.0F));
                toolbar.addView(video.createButton("more", "\u89c6\u9891\u64cd\u4f5c", new TaskRunnable(video, forward, save, 11)));
                video.topBar.addView(toolbar);
                video.container.addView(video.topBar, new FrameLayout.LayoutParams(-1, -2, 48));
                (video.bottomBar = ChatUtils.createVerticalLayout(activity)).setPadding(video.dp(12), video.dp(8), video.dp(12), video.dp(12));
                video.bottomBar.setBackgroundColor(-1728053248);
                ViewGroup controls = ChatUtils.createCenteredRow(activity);
                controls.addView(video.playButton = video.createButton("play", "\u64ad\u653e", new PlaybackTask(video, 1)));
                controls.addView(video.timeText = ChatUtils.createTextView(activity, "0:00 / 0:00", 12, -1));
                (video.seekBar = new SeekBar(activity)).setContentDescription("\u89c6\u9891\u64ad\u653e\u8fdb\u5ea6");
                video.seekBar.setProgressTintList(ColorStateList.valueOf(-1));
                video.seekBar.setThumbTintList(ColorStateList.valueOf(-1));
                video.seekBar.setEnabled(false);
                controls.addView(video.seekBar, new LinearLayout.LayoutParams(0, video.dp(48), 1.0F));
                controls.addView(video.createButton("fullscreen", "\u6a2a\u5c4f\u64ad\u653e", new PlaybackTask(video, 3)));
                video.bottomBar.addView(controls);
                LinearLayout actions = ChatUtils.createCenteredRow(activity);
                actions.setGravity(8388613);
                TextView forwardText = ChatUtils.createButton(chatActivity, "\u8f6c\u53d1", new UiTask(video, forward, 10));
                forwardText.setTextColor(-1);
                forwardText.setTextSize(13.0F);
                actions.addView(forwardText);
                TextView saveText = ChatUtils.createButton(chatActivity, "\u4fdd\u5b58", new UiTask(video, save, 11));
                saveText.setTextColor(-1);
                saveText.setTextSize(13.0F);
                actions.addView(saveText);
                video.bottomBar.addView(actions);
                video.container.addView(video.bottomBar, new FrameLayout.LayoutParams(-1, -2, 80));
                video.seekBar.setOnSeekBarChangeListener(new SeekBarListener(1, video));
                (video.fullscreenDialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar)).setContentView(video.container);
                video.fullscreenDialog.setOnDismissListener(new DismissListener(14, video));
                video.fullscreenDialog.show();
                Window window = video.fullscreenDialog.getWindow();
                if (window != null) {
                    window.setLayout(-1, -1);
                    window.setStatusBarColor(-16777216);
                    window.setNavigationBarColor(-16777216);
                    // 128 is FLAG_KEEP_SCREEN_ON while the player is up.
                    window.addFlags(128);
                    WindowCompat.setDecorFitsSystemWindows(window, true);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(false);
                }
                video.container.addOnLayoutChangeListener(new LayoutChangeListener(5, video));
                video.textureView.setSurfaceTextureListener(new TextureListener(video));
                video.controlsVisible = true;
                // resetTask is posted to the player's main handler.
                video.mainHandler.post(video.resetTask);
            }
        }
    }

    /**
     * Opens the forward picker unless one is already showing. The list must hold at least one
     * message, and the preview shows it alone or with a count for several. The dialog first lists
     * a copy of the cached conversations, then gets a /chat/conversations response tagged with
     * this moment's user and generation.
     */
    public final void showForwardDialog(ArrayList list, boolean clearSelection) {
        Dialog dialog = forwardDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        String userId = currentUserId();
        int generation = sessionGeneration;
        HashSet done = new HashSet<>();
        String preview = list.size() == 1 ? ChatUtils.getMessagePreview((JSONObject) list.get(0))
                : "\u9010\u6761\u8f6c\u53d1 " + list.size() + " \u6761\u6d88\u606f\n" + ChatUtils.getMessagePreview((JSONObject) list.get(0));
        ForwardDialog forward = new ForwardDialog(this, userId, new ArrayList<>(this.conversations), preview,
                new GroupPairBuilder(this, list, done, userId, generation, clearSelection));
        forwardDialog = forward;
        forward.show();
        this.api.get("/chat/conversations", new ChatLoadCallback(this, userId, generation, forward));
    }

    /**
     * Handles request code 201, whose result belongs to fileSaver. pendingUrl is taken and cleared
     * whatever the result, so a cancelled pick does not leave it set. Only an OK result (-1) with
     * a content uri starts saving, with the cookie for that url, on the saver's executor.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 201) {
            FileSaver saver = fileSaver;
            String url = saver.pendingUrl;
            saver.pendingUrl = null;
            if (resultCode == -1 && intent != null && intent.getData() != null && url != null) {
                Uri data = intent.getData();
                if ("content".equals(data.getScheme())) {
                    String cookie = CookieManager.getInstance().getCookie(url);
                    saver.saving = true;
                    Toast.makeText(saver.activity, "\u6b63\u5728\u4fdd\u5b58\u6587\u4ef6\u2026", 1).show();
                    saver.executor.execute(new JsonResultRunnable(saver, url, cookie, data, 3));
                }
            }
        }
    }

    /**
     * Sets up the long-lived helpers and every result launcher, then shows a loading view until
     * onResume's refreshMe moves on. Launchers are registered here because
     * registerForActivityResult must run before the activity is started. Contracts per field:
     * qrLauncher scans, pickImageLauncher opens multiple documents, and contactLauncher and
     * groupLauncher each open one document. permissionLauncher picks multiple visual media,
     * mediaLauncher requests several permissions, pickFileLauncher takes a picture, and
     * videoLauncher requests one permission.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = new ApiClient();
        syncWorker = new EncryptedFileCache(this);
        mediaLoader = new ImageLoader();
        fileSaver = new FileSaver(this);
        audioPlayer = new AudioPlayer(this);
        apiClient2 = new ApiClient();
        audioController = new VideoPlayer(this);
        appUpdateManager = new AppUpdateManager(this);
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ChatResultHandler(this, 9));
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new f_2(10));
        qrLauncher = registerForActivityResult(new ScanContract(), new ChatResultHandler(this, 0));
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new ChatResultHandler(this, 1));
        contactLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ChatResultHandler(this, 2));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), new ChatResultHandler(this, 4));
        groupLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ChatResultHandler(this, 5));
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ChatResultHandler(this, 6));
        mediaLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ChatResultHandler(this, 7));
        pickFileLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ChatResultHandler(this, 8));
        registerForActivityResult(new ActivityResultContracts.CaptureVideo(), new ChatResultHandler(this, 12));
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ChatResultHandler(this, 13));
        videoLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ChatResultHandler(this, 14));
        (rootLayout = column()).setBackgroundColor(-657162);
        setContentView(rootLayout);
        // Edge to edge: the insets listener and the insets animation callback on the root handle
        // the system bars and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        LinearLayout root = rootLayout;
        f_2 insetsListener = new f_2(12);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        ViewCompat.setWindowInsetsAnimationCallback(rootLayout, new CaptureInsetsCallback(this));
        // Back presses go to DismissClickListener2 action 2.
        getOnBackPressedDispatcher().addCallback(this, new DismissClickListener2(this, 2));
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(-328455);
        rootLayout.addView(new ChatLoadingView(this), new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Ends everything the activity owns: popups and dialogs, pending handler work, playback and
     * recording, then the network clients, loaders, file saver and executors. Generations are
     * bumped early, so callbacks arriving after this point see a mismatch.
     */
    @Override
    public final void onDestroy() {
        PopupWindow popup = messagePopup;
        if (popup != null) {
            popup.dismiss();
        }
        Dialog forward = forwardDialog;
        if (forward != null) {
            forward.dismiss();
        }
        requestGeneration++;
        sessionGeneration++;
        resumed = false;
        uiHandler.removeCallbacksAndMessages(null);
        ChatDialogManager manager = dialogManager;
        if (manager != null) {
            manager.close();
        }
        FriendAddView addFriend = friendAddView;
        if (addFriend != null) {
            addFriend.close();
        }
        GroupCreateDialog createGroup = groupCreateDialog;
        if (createGroup != null) {
            createGroup.close();
        }
        FileDownloadDialog download = downloadDialog;
        if (download != null) {
            download.close();
        }
        ChatSettingsPanel settings = settingsPanel;
        if (settings != null) {
            settings.close();
        }
        ChatArchivePanel archive = archivePanel;
        if (archive != null) {
            archive.close();
        }
        ChatDialogManager relationship = relationshipDialog;
        if (relationship != null) {
            relationship.close();
        }
        GroupInfoPage info = this.groupInfo;
        if (info != null) {
            info.close();
        }
        MomentsView moments = this.momentsView;
        if (moments != null) {
            moments.close();
        }
        ProfileView profile = this.profileView;
        if (profile != null) {
            profile.close();
        }
        VoiceRecorder recorder = this.voiceRecorder;
        if (recorder != null) {
            recorder.close();
        }
        voiceRecording = false;
        TextView voice = this.voiceButton;
        if (voice != null) {
            voice.setText("\u6309\u4f4f\u8bf4\u8bdd");
        }
        AudioPlayer player = this.audioPlayer;
        if (player != null) {
            player.stop();
        }
        GroupAnnouncementPanel announcement = this.groupAnnouncement;
        if (announcement != null) {
            announcement.close();
        }
        TipPresenter tips = tipPresenter;
        if (tips != null) {
            tips.close();
        }
        super.onDestroy();
        AccountSwitchDialog switcher = this.accountSwitchDialog;
        if (switcher != null) {
            switcher.close();
        }
        ProfileView sheet = this.profileSheet;
        if (sheet != null) {
            sheet.close();
        }
        api.close();
        mediaLoader.close();
        cache.close();
        FileSaver saver = fileSaver;
        saver.closed = true;
        saver.pendingUrl = null;
        HttpURLConnection connection = saver.connection;
        if (connection != null) {
            connection.disconnect();
        }
        // shutdownNow interrupts a save in progress and drops queued ones.
        saver.executor.shutdownNow();
        audioController.close();
        AudioPlayer player2 = this.audioPlayer;
        if (player2 != null) {
            player2.close();
        }
        ApiClient secondary = this.apiClient2;
        if (secondary != null) {
            secondary.close();
        }
        appUpdateManager.close();
        // shutdown lets queued disk writes and prefetches finish. sendExecutor's queued cache
        // loads are dropped by shutdownNow.
        ioExecutor.shutdown();
        prefetchExecutor.shutdown();
        sendExecutor.shutdownNow();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent makes later getIntent calls see the new intent. When paused, onResume calls
        // refreshMe anyway.
        if (resumed) {
            refreshMe();
        }
    }

    /**
     * Stops everything tied to being on screen: the typing watch, recording, playback, trade
     * updates, polling, streams and the announcement panel. The draft is saved early, while the
     * input field still holds it. Generations are bumped and the sync marked inactive, so results
     * of the old round can be told apart. An inactive presence report is then sent with a new
     * version.
     */
    @Override
    public final void onPause() {
        ComposingIndicator indicator = this.composingIndicator;
        if (indicator != null) {
            indicator.stop();
        }
        typingState = "idle";
        PopupWindow popup = messagePopup;
        if (popup != null) {
            popup.dismiss();
        }
        saveDraft();
        Dialog preview = previewDialog;
        if (preview != null) {
            preview.dismiss();
            previewDialog = null;
        }
        TipPresenter tips = tipPresenter;
        if (tips != null) {
            tips.releaseOverlay();
        }
        VoiceRecorder recorder = this.voiceRecorder;
        if (recorder != null) {
            recorder.close();
        }
        voiceRecording = false;
        TextView voice = this.voiceButton;
        if (voice != null) {
            voice.setText("\u6309\u4f4f\u8bf4\u8bdd");
        }
        AudioPlayer player = this.audioPlayer;
        if (player != null) {
            player.stop();
        }
        resumed = false;
        TradePanel trade = tradePanel;
        if (trade != null) {
            trade.active = false;
            trade.reset();
            trade.stopSpeech();
        }
        // Cleared so onResume's refreshMe is not blocked by a /chat/me request whose generation is
        // now stale.
        meRequested = false;
        UserSession.pushEnabled = false;
        pageGeneration++;
        requestGeneration++;
        SyncState sync = this.syncState;
        synchronized (sync) {
            sync.active = false;
            sync.generation += 1L;
        }
        // Removes poll, presence, typing and every other callback queued on the handler.
        uiHandler.removeCallbacksAndMessages(null);
        GroupAnnouncementPanel announcement = this.groupAnnouncement;
        if (announcement != null) {
            announcement.requestId++;
            announcement.count++;
            announcement.loading = false;
            TextView mentionLabel = announcement.mentionButton;
            mentionLabel.setEnabled(true);
            mentionLabel.setText("@  @\u6211  \u2303");
            Dialog announcementDialog = announcement.dialog;
            if (announcementDialog != null) {
                announcementDialog.dismiss();
            }
        }
        audioController.release();
        PopupWindow menu = menuPopup;
        if (menu != null) {
            menu.dismiss();
        }
        EventStreamClient stream = eventStream;
        if (stream != null) {
            stream.close();
            eventStream = null;
            EventStreamClient fallback = fallbackStream;
            if (fallback != null) {
                fallback.close();
                fallbackStream = null;
            }
        }
        if (currentUser != null) {
            // presenceVersion is incremented inline, so each report carries a larger version than
            // the one before.
            api.post("POST", "/chat/presence", ApiClient.jsonOf("tab", tabSessionId, "active", Boolean.FALSE, "version", presenceVersion += 1L),
                    new EmptyResultCallback(3));
        }
        super.onPause();
    }

    /**
     * Reverses onPause: the trade panel is reactivated and refreshed, the typing watch restarts
     * and push is turned on. Then pending update work runs and the hourly update check may fire.
     * Last, refreshMe issues /chat/me.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        TradePanel trade = tradePanel;
        if (trade != null) {
            trade.active = true;
            trade.requestGameData(null);
            trade.refreshQuotes(null);
            trade.requestCandles(null);
        }
        startTypingWatch();
        UserSession.pushEnabled = true;
        AppUpdateManager updates = appUpdateManager;
        PendingRunnable pending = updates.pendingAction;
        if (pending != null) {
            updates.pendingAction = null;
            // The pending action is cleared before it runs, so it runs once, and any new action it
            // sets waits for the next resume.
            pending.run();
        }
        if (updates.installPending) {
            updates.installPending = false;
            // A pending install resumes only when a downloaded file is known.
            if (updates.apkFile != null) {
                updates.resumeDownload();
            }
        }
        AppUpdateManager checker = appUpdateManager;
        long now = SystemClock.elapsedRealtime();
        // The check is skipped, and lastCheck left untouched, while the updater is busy,
        // downloading, holding a pending action or showing its dialog.
        if (!checker.busy && !checker.downloading && checker.pendingAction == null) {
            Dialog dialog = checker.dialog;
            if (dialog == null || !dialog.isShowing()) {
                long lastCheck = checker.lastCheck;
                // Checks for updates at most once an hour.
                if (lastCheck <= 0L || now - lastCheck >= 3600000L) {
                    checker.lastCheck = now;
                    checker.check(true);
                }
            }
        }
        // INVISIBLE (4) hides the root but keeps its layout size.
        if (rootHidden) {
            rootLayout.setVisibility(4);
        }
        refreshMe();
    }

    /**
     * Clears presence data and redraws, so peers show no online state while the activity is
     * stopped.
     */
    @Override
    public final void onStop() {
        peerStatus.clear();
        updatePeerStatus();
        super.onStop();
    }

    /**
     * Switches the session to target through the auth queue. It is refused while busy, signed out,
     * in a call, or uploading. busy is set before submitting and blocks loads, refreshMe and
     * friend requests until it is cleared.
     */
    public final void reauthenticate(String target, Consumer consumer) {
        if (!busy && this.currentUser != null && !CallActivity.callActive && !this.uploading) {
            String userId = currentUserId();
            String cookie = ApiClient.currentCookie();
            JSONObject user = this.currentUser;
            busy = true;
            ApiClient client = this.api;
            SessionCookieTask request = new SessionCookieTask(this, cookie, userId, target, user);
            MultiCallback handler = new MultiCallback(this, userId, consumer, cookie, target, 1);
            client.submit(client.authQueue, request, handler);
        }
    }

    /**
     * Opens the group info page in a full-screen dialog after closing an old one.
     * SessionMatchCondition binds it to the current generation, conversation and user. Nothing
     * shows if the page reports it is not alive.
     */
    public final void showGroupInfo() {
        GroupInfoPage previous = this.groupInfo;
        if (previous != null) {
            previous.close();
        }
        String conversationId = currentConversationId();
        String userId = currentUserId();
        int generation = sessionGeneration;
        GroupInfoPage page = new GroupInfoPage(this, this.api, currentConversation, userId, new SessionMatchCondition(this, generation, conversationId, userId, 0),
                new ActionConsumer(this, conversationId, 1), new ChatActionRunnable(this, 10), new NativeChatConsumer(this, 2),
                new NativeChatConsumer(this, 3), new NativeChatConsumer(this, 13), new NativeChatConsumer(this, 8));
        this.groupInfo = page;
        if (!page.isAlive()) {
            return;
        }
        (page.dialog = new Dialog(page.activity, android.R.style.Theme_Material_Light_NoActionBar)).setContentView(page.root);
        page.dialog.setOnDismissListener(new DismissListener(10, page));
        page.dialog.show();
        Window window = page.dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setStatusBarColor(-591371);
            window.setNavigationBarColor(-591371);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        page.refreshGroup();
    }

    /**
     * Jumps or scrolls to the last row and hides the jump button, and does nothing on an empty
     * list. ChatActionRunnable action 2 is posted to the list, so it runs after the scroll
     * request.
     */
    public final void scrollToLatest(boolean smooth) {
        ChatAdapter adapter = chatAdapter;
        if (adapter != null && adapter.getItemCount() != 0) {
            if (smooth) {
                messageList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
            } else {
                messageList.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
            View button = scrollToLatestButton;
            if (button != null) {
                button.setVisibility(8);
            }
            messageList.post(new ChatActionRunnable(this, 2));
        }
    }

    /**
     * Tab 4 opens trade, and tab 2 starts LiveDemoActivity, leaving this page as it is. Any other
     * value builds the profile page (tabMode 3).
     */
    public final void switchTab(int tab) {
        if (tab == 4) {
            showTrade(null);
            return;
        }
        if (tab == 2) {
            startActivity(new Intent(this, LiveDemoActivity.class).putExtra("fragment", "default-live"));
            return;
        }
        tabMode = 3;
        inputField = null;
        buildPage("\u6211\u7684", "", false);
        headerBar.setVisibility(8);
        String userId = currentUserId();
        ProfileView profile = new ProfileView(this, api, mediaLoader, currentUser, new ChatActiveCheck(0, this, userId), new NativeChatConsumer(this, 7),
                new NativeChatConsumer(this, 10), new NativeChatConsumer(this, 0), new NativeChatConsumer(this, 8), new ChatActionRunnable(this, 3),
                new ChatActionRunnable(this, 21));
        this.profileView = profile;
        profile.headerAction = new ChatActionRunnable(this, 4);
        profile.footerAction = new ChatActionRunnable(this, 5);
        profile.messageHandler = new NativeChatConsumer(this, 1);
        contentColumn.addView(profile, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        addBottomBar(3);
        ProfileView page = this.profileView;
        // The profile loads the user from /chat/me through its own session.
        page.session.get("/chat/me", new ResponseHandler(9, page));
    }

    /**
     * Primary buttons are filled with white text; others get a transparent background with accent
     * text.
     */
    public final Button button(String label, View.OnClickListener listener, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14.0F);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(primary ? -1 : -16220325);
        button.setBackground(rounded(primary ? -16220325 : 0, 14));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Builds the moments page with a centered title, the logo at the start and a publish button at
     * the end, then loads moments.
     */
    public final void showMomentsPage() {
        tabMode = 2;
        inputField = null;
        buildPage("\u670b\u53cb\u5708", "", false);
        headerBar.removeAllViews();
        setPaddingDp(headerBar, 16, 4, 16, 4);
        ViewGroup header = new FrameLayout(this);
        (titleView = text(20, -16754871, "\u670b\u53cb\u5708")).setTypeface(null, 1);
        titleView.setGravity(17);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
        titleParams.leftMargin = dp(84);
        titleParams.rightMargin = dp(84);
        header.addView(titleView, titleParams);
        CircleImageView logo = new CircleImageView(this, false, 8);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setImageResource(R.drawable.app_icon);
        logo.setContentDescription("\u671f\u804a");
        header.addView(logo, new FrameLayout.LayoutParams(dp(36), dp(36), 8388627));
        LinearLayout publish = row();
        publish.setGravity(17);
        publish.setBackground(rounded(-2035734, 10));
        publish.addView(new IconView2(this, "plus", -16754871), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView publishLabel = text(14, -16754871, "\u53d1\u5e03");
        publishLabel.setPadding(dp(5), 0, 0, 0);
        publish.addView(publishLabel);
        publish.setContentDescription("\u53d1\u5e03\u670b\u53cb\u5708");
        publish.setOnClickListener(new ChatActionClickListener2(this, 7));
        header.addView(publish, new FrameLayout.LayoutParams(dp(78), dp(40), 8388629));
        headerBar.addView(header, new LinearLayout.LayoutParams(-1, dp(56)));
        String userId = currentUserId();
        MomentsView moments = new MomentsView(this, api, mediaLoader, currentUser, new ChatActiveCheck(6, this, userId), new ChatActionRunnable(this, 11),
                new NativeChatConsumer(this, 8));
        momentsView = moments;
        moments.listener = new NativeChatConsumer(this, 5);
        contentColumn.addView(moments, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Moments has no bottom-bar item of its own, so no item is selected (id 2 is 直播).
        addBottomBar(-1);
        momentsView.loadMoments(true);
    }

    /**
     * Applies a conversation menu action at once on a copy, then sends it. This happens only for
     * the signed-in user, and only when no other action on the conversation is in flight
     * (knownIds). The copy comes from the list entry with the same id, or from the passed object
     * when the list has none. The list is redrawn and saved to disk before the request, and
     * MessageSendCallback2 gets both the original and the updated copy.
     */
    public final void applyConversationAction(String userId, String action, JSONObject conversation) {
        if (userId.equals(currentUserId())) {
            String id = conversation.optString("id");
            String key = userId + ":" + id;
            HashSet pending = knownIds;
            if (pending.add(key)) {
                ArrayList all = this.conversations;
                int size = all.size();
                int i = 0;
                JSONObject original;
                do {
                    if (i >= size) {
                        original = conversation;
                        break;
                    }
                    Object item = all.get(i);
                    i++;
                    original = (JSONObject) item;
                } while (!id.equals(original.optString("id")));
                JSONObject updated;
                try {
                    // Deep copy through JSON text, so the list entry stays as it was until it is
                    // replaced.
                    updated = new JSONObject(original.toString());
                } catch (JSONException e) {
                    // The key is released on failure, so the conversation can be acted on again.
                    pending.remove(key);
                    return;
                }
                String base = "/chat/conversations/" + Uri.encode(id);
                boolean delete = action.equals("\u5220\u9664\u8be5\u804a\u5929");
                boolean hide = action.equals("\u4e0d\u663e\u793a\u8be5\u804a\u5929");
                String method = "PATCH";
                JSONObject body;
                String path;
                try {
                    if (!hide && !delete) {
                        if (!action.equals("\u7f6e\u9876\u8be5\u804a\u5929") && !action.equals("\u53d6\u6d88\u7f6e\u9876")) {
                            int markUnread = action.equals("\u6807\u4e3a\u672a\u8bfb") ? 1 : 0;
                            // markUnread keeps an existing count but sets at least 1: unread 0
                            // becomes 1, and unread 5 stays 5. Otherwise unread goes to 0.
                            updated.put("unread", markUnread != 0 ? Math.max(1, original.optInt("unread")) : 0);
                            updated.put("manual_unread", markUnread);
                            path = new StringBuilder().append(base).append(markUnread != 0 ? "/unread" : "/read").toString();
                            // The read request sends seq 9007199254740991 (2^53 - 1) instead of a
                            // message seq, while the unread request sends an empty body.
                            body = markUnread != 0 ? ApiClient.jsonOf() : ApiClient.jsonOf("seq", Long.valueOf(9007199254740991L));
                            method = "POST";
                        } else {
                            int pin = action.equals("\u7f6e\u9876\u8be5\u804a\u5929") ? 1 : 0;
                            updated.put("pinned", pin);
                            path = base + "/preferences";
                            // pin also sends the current muted flag, so muting is left as it was.
                            body = ApiClient.jsonOf("pinned", pin != 0, "muted", original.optInt("muted") != 0);
                        }
                    } else {
                        // hide and delete also clear unread and the manual mark. delete uses
                        // DELETE on the conversation path with no body, and hide uses PATCH on
                        // /visibility.
                        updated.put("hidden", 1);
                        updated.put("unread", 0);
                        updated.put("manual_unread", 0);
                        if (delete) {
                            method = "DELETE";
                        }
                        path = new StringBuilder().append(base).append(delete ? "" : "/visibility").toString();
                        body = delete ? null : ApiClient.jsonOf("hidden", Boolean.TRUE);
                    }
                } catch (JSONException e) {
                    pending.remove(key);
                    return;
                }
                replaceConversation(id, updated);
                eventSeq += 1L;
                actionCount++;
                renderConversationList();
                // A snapshot of the updated list is written by ChatTask mode 5.
                String snapshot = new JSONArray(this.conversations).toString();
                ChatTask persist = new ChatTask(this, 5, userId, snapshot);
                ioExecutor.execute(persist);
                api.post(method, path, body, new MessageSendCallback2(this, key, userId, updated, id, original, delete));
                return;
            }
        }
    }

    /**
     * Builds the trade page. With no source it is a normal tab with the bottom bar. With a source
     * it opens straight on a section, with an on-close action and no bottom bar. TRADES sets
     * focusMode 0 and marketType 3, RECHARGE selects index 3 of tab 4, and any other record type
     * selects index 4.
     */
    public final void showTrade(RecordType source) {
        tabMode = 4;
        inputField = null;
        marketPanel = null;
        buildPage("\u4ea4\u6613", "", false);
        headerBar.setVisibility(8);
        (tradePanel = new TradePanel(this, new ChatResultHandler(this, 10), new ChatResultHandler(this, 11))).dailySummaryKey = ChatUtils.concat("game-daily-summary:", currentUserId());
        TradePanel panel = tradePanel;
        // The panel is built while the screen is in front; onResume/onPause keep the flag after.
        panel.active = resumed;
        String userId = currentUserId();
        TradePanel target = tradePanel;
        ChatResultConsumer summaryListener = new ChatResultConsumer(this, panel, userId);
        target.fundPanel.payoutAccount = summaryListener;
        if (source != null) {
            ChatActionRunnable onClose = new ChatActionRunnable(this, 23);
            target.gameState = source;
            target.account = onClose;
            RecordType trades = RecordType.TRADES;
            int rechargeSection = 3;
            if (source == trades) {
                target.focusMode = 0;
                target.marketType = 3;
            } else {
                target.focusMode = 1;
                target.activeTab = 4;
                target.selectedIndex = source != RecordType.RECHARGE ? 4 : rechargeSection;
            }
            target.rebuild();
        }
        contentColumn.addView(tradePanel, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        if (source == null) {
            addBottomBar(4);
        }
    }

    /**
     * Opens details for a message's sender. For the user's own message it shows the profile sheet.
     * For anyone else it closes the archive panel and any relationship dialog, then fetches
     * /chat/relationships/{sender} for a new ChatDialogManager.
     */
    public final void openRelationship(JSONObject message) {
        String senderId = message.optString("sender_id");
        String userId = currentUserId();
        String conversationId = currentConversationId();
        if (senderId.equals(userId)) {
            ProfileView previous = this.profileSheet;
            if (previous != null) {
                previous.close();
            }
            ProfileView sheet = new ProfileView(this, api, mediaLoader, currentUser, new ChatActiveCheck(8, this, userId), new NativeChatConsumer(this, 7),
                    new NativeChatConsumer(this, 10), new NativeChatConsumer(this, 11), new NativeChatConsumer(this, 8), new ChatActionRunnable(this, 20),
                    new ChatActionRunnable(this, 21));
            this.profileSheet = sheet;
            sheet.messageHandler = new NativeChatConsumer(this, 12);
            sheet.showSheet(false);
            return;
        }
        ChatArchivePanel archive = archivePanel;
        if (archive != null) {
            archive.close();
        }
        ChatDialogManager previous = relationshipDialog;
        if (previous != null) {
            previous.close();
        }
        ChatDialogManager manager = relationshipDialog = new ChatDialogManager(this, api, new ChatStateCondition(this, 3, userId, conversationId),
                new ChatActionRunnable(this, 22), new NativeChatConsumer(this, 7), new NativeChatConsumer(this, 8));
        api.get("/chat/relationships/" + Uri.encode(senderId), new JsonResponseHandler(this, manager, userId, conversationId, 7));
    }

    /**
     * Replaces the typing watch. The old one is always stopped and typingState reset. A new
     * ComposingIndicator starts only while resumed, with a client, in an open direct conversation.
     */
    public final void startTypingWatch() {
        ComposingIndicator indicator = this.composingIndicator;
        if (indicator != null) {
            indicator.stop();
        }
        typingState = "idle";
        if (resumed && api != null) {
            JSONObject conversation = this.currentConversation;
            if (conversation != null && "direct".equals(conversation.optString("kind"))) {
                String conversationId = currentConversationId();
                String userId = currentUserId();
                this.composingIndicator = new ComposingIndicator(api, conversationId, new ChatStateCondition(this, 2, conversationId, userId),
                        new NativeChatConsumer(this, 9));
            }
        }
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        return layout;
    }

    /**
     * Requests messages for the open conversation, or older ones when earlier is true. It is
     * skipped while switching accounts, signed out or paused. An earlier load also needs
     * initialLoad and no other earlier load out. syncState allows one active load per request and
     * session generation, so a second call in the same round only sets pendingLoadAfterRefresh.
     */
    public final void loadMessages(boolean earlier) {
        if (!busy && currentUser != null && resumed && (!earlier || initialLoad && !this.loadingEarlier)) {
            SyncState sync = this.syncState;
            int request = requestGeneration;
            int session = sessionGeneration;
            long generation;
            synchronized (sync) {
                if (sync.active && sync.requestGen == request && sync.sessionGen == session) {
                    generation = 0L;
                } else {
                    sync.requestGen = request;
                    sync.sessionGen = session;
                    sync.active = true;
                    generation = sync.generation + 1L;
                    sync.generation = generation;
                }
            }
            // 0 marks the skipped case; a started load takes the next value of the sync counter.
            if (generation == 0L) {
                pendingLoadAfterRefresh = true;
                return;
            }
            int index = 0;
            pendingLoadAfterRefresh = false;
            this.loadingEarlier = earlier;
            if (earlier) {
                TextView button = loadEarlierButton;
                if (button != null) {
                    button.setText("\u6b63\u5728\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f\u2026");
                    loadEarlierButton.setEnabled(false);
                }
            }
            long seq = eventSeq;
            String userId = currentUserId();
            String conversationId = currentConversationId();
            int sessionGen = sessionGeneration;
            int requestGen = requestGeneration;
            // before starts at Long.MAX_VALUE and becomes the lowest seq among server messages,
            // those without local_status. Example: seqs 120 and 118 plus a local message give
            // "&before=118". With only local messages it stays at Long.MAX_VALUE.
            long before = Long.MAX_VALUE;
            if (earlier) {
                ArrayList all = this.messages;
                int size = all.size();
                while (index < size) {
                    Object item = all.get(index);
                    index++;
                    JSONObject object = (JSONObject) item;
                    if (!object.has("local_status")) {
                        before = Math.min(before, object.optLong("seq"));
                    }
                }
            }
            String focus;
            JSONObject conversation;
            if (!earlier && (conversation = this.currentConversation) != null) {
                focus = conversation.optString("focus_message");
            } else {
                focus = "";
            }
            // No conversation id means the conversation list path. A focus message replaces the
            // path with that message's context path.
            String path = conversationId.isEmpty() ? "/chat/conversations"
                    : ChatUtils.builderOf("/chat/conversations/", conversationId, "/messages?compact=1").append(earlier ? "&before=" + before : "")
                    .toString();
            if (!focus.isEmpty()) {
                path = ChatUtils.builderOf("/chat/conversations/", conversationId, "/context/").append(Uri.encode(focus)).toString();
            }
            RenderTimingSampler sampler = this.perfTracer;
            if (!conversationId.isEmpty() && sampler != null) {
                sampler.mark("network_queued");
            }
            // Scrolling to the end afterwards applies only to a normal refresh made while at the
            // bottom.
            boolean stickToBottom = isAtBottom() && !earlier && focus.isEmpty();
            // A local array, not the knownIds field. It holds the ids of server messages already
            // present and is filled only for a normal load.
            JSONArray knownIds = new JSONArray();
            if (!earlier) {
                ArrayList all = this.messages;
                int size = all.size();
                int i = 0;
                while (i < size) {
                    Object item = all.get(i);
                    i++;
                    JSONObject object = (JSONObject) item;
                    if (!object.has("local_status")) {
                        knownIds.put(object.optString("id"));
                    }
                }
            }
            ApiClient client = this.api;
            SessionActiveCheck start = new SessionActiveCheck(this, generation);
            Releasable fetch = new Releasable(conversationId, sampler, path, 6);
            MessageLoadCallback callback = new MessageLoadCallback(this, requestGen, generation, userId, sessionGen, seq, earlier, focus, conversationId,
                    stickToBottom, sampler, knownIds);
            if (!client.shutdown) {
                // Queued loads that have not started are dropped, so only this request waits.
                // Nothing is submitted once the client is shut down.
                client.loadQueue.getQueue().clear();
                SessionActiveCheck guard;
                // SessionActiveCheck acts as the start guard and also goes to the dispatcher
                // together with the callback.
                client.submit(client.loadQueue, new SendRequest(guard = start, fetch, 5), new ResultDispatcher(guard, callback, 3));
                return;
            }
        }
    }

    /**
     * Builds the header for tab pages: a centered title, the logo at the start, and search and
     * plus buttons at the end. When title equals the chat-list title, the page also gets a tagline
     * under a start-aligned title and a check-in view. It then has wider end space and a 64dp
     * header instead of 56dp.
     */
    public final void buildTabHeader(String title, String addDescription, View.OnClickListener addListener) {
        headerBar.removeAllViews();
        setPaddingDp(headerBar, 16, 4, 16, 4);
        ViewGroup header = new FrameLayout(this);
        (titleView = text(20, -16754871, title)).setTypeface(null, 1);
        titleView.setGravity(17);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
        titleParams.leftMargin = dp(54);
        titleParams.rightMargin = dp(54);
        // Final margins are left 40dp, and right 136dp on the chat list or 92dp elsewhere.
        titleParams.leftMargin = dp(40);
        boolean home = title.equals("\u671f\u804a");
        int searchMargin = 92;
        titleParams.rightMargin = dp(home ? 136 : 92);
        titleView.setTextSize(18.0F);
        titleView.setMaxLines(1);
        // Auto-sizes between 13 and 18 in steps of 1, with unit 2, which is sp.
        titleView.setAutoSizeTextTypeUniformWithConfiguration(13, 18, 1, 2);
        if (title.equals("\u671f\u804a")) {
            LinearLayout titles = column();
            titles.setGravity(16);
            titleView.setGravity(8388611);
            titleView.setTextSize(19.0F);
            titles.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
            TextView tagline = text(10, -11509413,
                    "\u804a\u5929 \u00b7 \u76f4\u64ad \u00b7 \u4ea4\u6613 \u00b7 \u5b66\u4e60");
            tagline.setSingleLine(true);
            tagline.setEllipsize(TextUtils.TruncateAt.END);
            tagline.setPadding(0, dp(3), 0, 0);
            titles.addView(tagline);
            FrameLayout.LayoutParams titlesParams = new FrameLayout.LayoutParams(-1, -1);
            titlesParams.leftMargin = dp(44);
            titlesParams.rightMargin = dp(136);
            header.addView(titles, titlesParams);
        } else {
            header.addView(titleView, titleParams);
        }
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 32.0F), ChatUtils.dpToPx(this, 32.0F), 8388627);
        logoParams.leftMargin = ChatUtils.dpToPx(this, 0);
        CircleImageView logo = new CircleImageView(this, false, 8);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageResource(R.drawable.app_icon);
        logo.setContentDescription("\u671f\u804a");
        header.addView(logo, logoParams);
        FrameLayout search = iconButton("search", "\u641c\u7d22".concat(title), new ChatMenuClickListener2(2, this, title), 24);
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(dp(44), dp(48), 8388629);
        // Search sits left of the plus button. On the chat list it moves further left to leave
        // room for the check-in view.
        searchParams.rightMargin = dp(!title.equals("\u671f\u804a") ? 48 : searchMargin);
        header.addView(search, searchParams);
        plusButton = iconButton("plus", addDescription, addListener, 28);
        if (title.equals("\u671f\u804a")) {
            String userId = currentUserId();
            CheckinView checkin = new CheckinView(this, api, new ChatActiveCheck(9, this, userId), false);
            FrameLayout.LayoutParams checkinParams = new FrameLayout.LayoutParams(dp(44), dp(44), 8388629);
            checkinParams.rightMargin = dp(48);
            header.addView(checkin, checkinParams);
        }
        header.addView(plusButton, new FrameLayout.LayoutParams(dp(48), dp(48), 8388629));
        headerBar.addView(header, new LinearLayout.LayoutParams(-1, dp(title.equals("\u671f\u804a") ? 64 : 56)));
    }

    public final TextView text(int size, int color, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final String currentConversationId() {
        JSONObject conversation = this.currentConversation;
        if (conversation == null) {
            return "";
        }
        return conversation.optString("id");
    }

    /**
     * Length 0 is Toast.LENGTH_SHORT.
     */
    public final void toast(String message) {
        Toast.makeText(this, message, 0).show();
    }

    /**
     * Opens a GroupCreateDialog full screen after closing any old one. Nothing shows if it reports
     * unavailable, and its contacts load after it is shown.
     */
    public final void showSearchDialog() {
        GroupCreateDialog previous = groupCreateDialog;
        if (previous != null) {
            previous.close();
        }
        String userId = currentUserId();
        GroupCreateDialog dialog = new GroupCreateDialog(this, api, new ChatActiveCheck(4, this, userId), new NativeChatConsumer(this, 7),
                new NativeChatConsumer(this, 8));
        groupCreateDialog = dialog;
        if (!dialog.isAvailable()) {
            return;
        }
        Dialog shown = dialog.dialog = new Dialog(dialog.activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = dialog.root;
        shown.setContentView(root);
        dialog.dialog.setOnDismissListener(new DismissListener(7, dialog));
        dialog.dialog.show();
        Window window = dialog.dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            f_2 insetsListener = new f_2(8);
            ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
            window.setSoftInputMode(16);
            window.setStatusBarColor(-1);
            window.setNavigationBarColor(-1);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        dialog.loadContacts();
    }

    /**
     * Shows or rebuilds the panel under the input bar. Asking for the content already shown hides
     * it instead. Otherwise the keyboard closes and the panel is rebuilt as an emoji picker or a
     * grid of attachment actions, four per row. Only conversation pages have this panel, and there
     * inputField is set too.
     */
    public final void togglePanel(boolean emoji) {
        View panel = this.attachPanelLayout;
        if (panel == null) {
            return;
        }
        if (panel.getVisibility() == 0 && attachPanelOpen == emoji) {
            this.attachPanelLayout.setVisibility(8);
            return;
        }
        hideKeyboard();
        inputField.clearFocus();
        attachPanelOpen = emoji;
        this.attachPanelLayout.removeAllViews();
        setPaddingDp(this.attachPanelLayout, 12, 8, 12, 8);
        View divider = new View(this);
        divider.setBackgroundColor(-1446165);
        this.attachPanelLayout.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        if (emoji) {
            // The emoji panel is half the root height, held between 132dp and 300dp. At density 3,
            // an 1800 px root gives 900 px (the cap), and a 600 px root gives 396 px (the floor).
            this.attachPanelLayout.addView(new EmojiPickerView(this, currentUserId(), new ItemFilter(2, this), new ChatActionRunnable(this, 1), false),
                    new LinearLayout.LayoutParams(-1, Math.min(dp(300), Math.max(dp(132), rootLayout.getHeight() / 2))));
        } else {
            String[] labels = {"\u76f8\u518c", "\u62cd\u6444", "\u8bed\u97f3\u901a\u8bdd", "\u89c6\u9891\u901a\u8bdd",
                    "\u6587\u4ef6", "\u4f4d\u7f6e", "\u540d\u7247", "\u6536\u85cf"};
            String[] icons = {"photo", "camera", "phone", "video", "file", "location", "person", "star"};
            // The assistant chat offers four actions and other chats all eight. Indices point into
            // the full arrays, so a listener gets the same number for an action in both.
            int[] attachmentIndices = isAssistant() ? new int[]{0, 1, 4, 7} : new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            for (int rowStart = 0; rowStart < attachmentIndices.length; rowStart += 4) {
                ViewGroup gridRow = row();
                // Each row takes four indices, and both index lists have a length that is a
                // multiple of 4.
                for (int index = rowStart; index < rowStart + 4; index++) {
                    int item = attachmentIndices[index];
                    LinearLayout cell = column();
                    cell.setGravity(17);
                    FrameLayout iconFrame = new FrameLayout(this);
                    iconFrame.setBackground(rounded(-985616, 14));
                    iconFrame.addView(new IconView2(this, icons[item], -16754871), new FrameLayout.LayoutParams(dp(28), dp(28), 17));
                    cell.addView(iconFrame, new LinearLayout.LayoutParams(dp(54), dp(48)));
                    TextView label = text(12, -8877695, labels[item]);
                    label.setGravity(17);
                    setPaddingDp(label, 0, 5, 0, 0);
                    cell.addView(label);
                    cell.setContentDescription(labels[item]);
                    cell.setOnClickListener(new ChatActionClickListener(this, item, 0));
                    gridRow.addView(cell, new LinearLayout.LayoutParams(0, dp(82), 1.0F));
                }
                this.attachPanelLayout.addView(gridRow);
            }
        }
        this.attachPanelLayout.setVisibility(0);
    }

    /**
     * Creates the RecyclerView, layout manager and ChatAdapter and adds them to contentColumn. The
     * flag is true from openConversation and false from the chat list. True stacks rows from the
     * end and adds the scroll listener; false adds row dividers.
     */
    public final void createMessageList(boolean conversationList) {
        messageList = new RecyclerView(this);
        (layoutManager = new LinearLayoutManager(this)).setStackFromEnd(conversationList);
        messageList.setLayoutManager(layoutManager);
        messageList.setClipToPadding(false);
        messageList.setPadding(0, dp(8), 0, dp(12));
        // With no item animator, submitted lists redraw without change animations.
        messageList.setItemAnimator(null);
        if (!conversationList) {
            messageList.addItemDecoration(new ChatDividerDecoration(1, this));
        }
        ChatAdapter adapter = new ChatAdapter(this, conversationList);
        chatAdapter = adapter;
        // PREVENT keeps the RecyclerView from restoring saved scroll state into this adapter.
        adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);
        messageList.setAdapter(chatAdapter);
        contentColumn.addView(messageList, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        if (conversationList) {
            messageList.addOnScrollListener(new ChatScrollListener(3, this));
        }
    }

    /**
     * Adds or removes a message from the selection. It is ignored during a batch run, or for
     * messages isSentMessage rejects. Adding beyond 100 ids shows a toast instead.
     */
    public final void toggleSelection(JSONObject message) {
        if (!processingSelection && ChatUtils.isSentMessage(message)) {
            String messageId = message.optString("id");
            Set selected = selectedIds;
            if (!selected.remove(messageId)) {
                if (selected.size() >= 100) {
                    toast("\u4e00\u6b21\u6700\u591a\u9009\u62e9100\u6761");
                    return;
                }
                selected.add(messageId);
            }
            updateSelectionUi();
        }
    }

    /**
     * Converts dp to px with rounding: at density 2.75, 16dp gives 44 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts a transcription for a message of the signed-in user, unless it is recalled, present
     * in recallMarks, or already being transcribed. The old state is cleared and the row redrawn
     * first. The request then goes on the transcribe queue with the current cookie, and
     * MultiCallback gets the key and ids.
     */
    public final void transcribe(String conversationId, String userId, JSONObject message) {
        if (userId.equals(currentUserId()) && message.optLong("recalled_at") == 0L) {
            String messageId = message.optString("id");
            String markKey = userId + ":" + messageId;
            if (!recallMarks.containsKey(markKey) && transcribing.add(markKey)) {
                transcribeStates.remove(markKey);
                refreshMessageRow(conversationId, messageId);
                ApiClient client = this.api;
                String path = "/chat/conversations/" + Uri.encode(conversationId) + "/messages/" + Uri.encode(messageId) + "/transcription";
                MultiCallback handler = new MultiCallback(this, markKey, userId, conversationId, messageId, 2);
                String cookie = ApiClient.currentCookie();
                client.submit(client.transcribeQueue, new Releasable(client, cookie, path, 4), new GenericCallback(client, cookie, handler, 1));
            }
        }
    }
}

/*
 * Routes the results of activity-result launchers and permission requests back into the chat
 * activity. Each instance is built with a kind, and onActivityResult() casts the untyped output to
 * the type that kind expects before acting: a scan result, a URI list, a single URI, an
 * ActivityResult, a permission map or a Boolean. Most branches first compare the signed-in user
 * and the open conversation with values the activity stored before launching, so a result that
 * arrives after a switch does nothing. Pending fields on the activity are read and then cleared,
 * so each is used once. The same object also forwards GET and POST calls to the activity's API
 * client and builds the saved-accounts JSON.
 */
package app.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.ScanIntentResult;

import app.capture.SendRequest;
import chat.ShareCardAction;
import app.dialog.DismissObserver;
import app.media.TaskRunnable;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Receives results for many unrelated flows; kind picks the branch of onActivityResult(), and
 * any kind without its own case falls to the microphone-permission branch.
 */
public final class ChatResultHandler implements ActivityResultCallback, JsonTask, Callback, JsonRequester {
    /**
     * Chooses the branch in onActivityResult(). It must match the contract of the launcher this
     * instance was registered with, because the output is cast with no type check and a mismatch
     * throws ClassCastException.
     */
    public final int kind;

    public final NativeChatActivity activity;

    public ChatResultHandler(NativeChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onUpdate(String path, JsonCallback callback) {
        // Sends the path as a GET through the activity's API client and passes the callback
        // straight through.
        activity.api.get(path, callback);
    }

    @Override
    public void onActivityResult(Object output) {
        int kind = this.kind;
        switch (kind) {
            // Handles the QR scan result. Null contents end the branch with no message.
            case 0: {
                final NativeChatActivity activity = this.activity;
                final ScanIntentResult result = (ScanIntentResult) output;
                String source = result.getContents();
                if (source == null) break;
                String text = source.trim();
                // The length limit applies after trimming and is checked before any regex or URI
                // parsing runs.
                if (text.length() > 4096) {
                    activity.toast("二维码内容过长");
                    break;
                }
                // A bare token of one letter followed by 5 to 19 letters, digits or underscores (6
                // to 20 characters, such as "alice_01") is taken as a user search and sent
                // URL-encoded to the people endpoint.
                if (text.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) {
                    String userId = activity.currentUserId();
                    activity.api.get("/chat/people?q=" + Uri.encode(text),
                            new ChatActionCallback(activity, 2, userId, text));
                    break;
                }
                Uri uri = Uri.parse(text);
                Uri webLogin = null;
                // The URL must pass ChatUtils.isTrustedUrl, have an empty or root path and carry a
                // fragment. The fragment is then read as a query on the API origin, so a fragment
                // "desktopLogin=X" becomes origin + "/?desktopLogin=X" and getQueryParameter can
                // read X.
                if (ChatUtils.isTrustedUrl(text) && ("/".equals(uri.getPath())
                        || "".equals(uri.getPath()))
                        && uri.getEncodedFragment() != null) {
                    webLogin = Uri.parse(ApiClient.origin() + "/?" + uri.getEncodedFragment());
                }
                String loginToken = webLogin == null ? null
                        : webLogin.getQueryParameter("desktopLogin");
                // The login token must be exactly 43 characters from A-Z, a-z, 0-9, '_' and '-'.
                // Nothing is sent until the user confirms in the dialog.
                if (loginToken != null && loginToken.matches("[A-Za-z0-9_-]{43}")) {
                    final String userId = activity.currentUserId();
                    final AlertDialog verificationDialog = new AlertDialog.Builder(activity)
                            .setTitle("登录电脑端期聊")
                            .setMessage("请确认这是你电脑上显示的二维码。确认后，该电脑可以访问你的聊天与账号资料。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认登录", null).create();
                    // The positive listener is attached after show(), because getButton returns
                    // null before the dialog is shown. A listener set this way also stops the
                    // dialog from dismissing itself on click.
                    verificationDialog.show();
                    verificationDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(new DialogClickListener2(
                                    activity, userId, verificationDialog, loginToken));
                    break;
                }
                // The parameters are tried in order: login token, then contact id, then group
                // invite. The first valid one wins, so a URI that carries several acts only on the
                // earliest.
                String contactId = webLogin == null ? null
                        : webLogin.getQueryParameter("contact");
                if (contactId != null && contactId.matches("[A-Za-z0-9-]{1,100}")) {
                    activity.openRelationship(ApiClient.jsonOf("sender_id", contactId));
                    break;
                }
                String invite = webLogin == null ? null
                        : webLogin.getQueryParameter("groupInvite");
                if (invite != null && invite.matches("[A-Za-z0-9_-]{20,128}")) {
                    String userId = activity.currentUserId();
                    activity.api.get("/chat/group-invites/" + Uri.encode(invite),
                            new ChatActionCallback(activity, 3, userId, invite));
                    break;
                }
                // Text that matches none of the forms above is shown unchanged in an information
                // dialog.
                new AlertDialog.Builder(activity).setTitle("扫描结果").setMessage(text)
                        .setPositiveButton("知道了", null).show();
                break;
            }
            // Handles the photo picker result for moments. The three pending fields are cleared
            // before validation, so they cannot be reused even when this result is dropped.
            case 1: {
                final NativeChatActivity activity = this.activity;
                final List<Uri> uris = (List<Uri>) output;
                final MomentsView moments = activity.pendingMoments;
                AlertDialog dialog = activity.pendingDialog;
                String userId = activity.pendingUserId;
                activity.pendingMoments = null;
                activity.pendingDialog = null;
                activity.pendingUserId = null;
                // The result is dropped unless the same moments view and edit dialog are still
                // alive and showing, the user is unchanged, at least one URI was picked and no
                // upload or publish is running.
                if (moments == null || moments != activity.momentsView
                        || !activity.currentUserId().equals(userId) || dialog != moments.editDialog
                        || !moments.isAlive() || moments.editDialog == null
                        || !moments.editDialog.isShowing() || uris.isEmpty() || moments.uploading
                        || moments.publishing) {
                    break;
                }
                // With 7 images selected, 3 picked and a limit of 9, the total is 10 > 9, so the
                // whole batch is refused rather than trimmed.
                if (moments.selectedImages.size() + uris.size() > moments.maxImages) {
                    Toast.makeText(moments.activity,
                            "每条动态最多 " + moments.maxImages + " 张照片", Toast.LENGTH_SHORT).show();
                    break;
                }
                // uploading is set before the submit, so a second pick made during the upload
                // fails the check above.
                moments.uploading = true;
                final AlertDialog current = moments.editDialog;
                moments.addPhotoButton.setText("上传中…");
                moments.updateUi();
                final ApiClient api = moments.api;
                ApiClient apiClient = moments.api;
                // The upload is submitted through the API client with its contactPool, and the
                // dialog captured at this point is handed to PublishCallback.
                api.submit(apiClient.contactPool, new SendRequest(moments, uris, 6), new PublishCallback(moments, current, 1));
                break;
            }
            case 2: {
                final NativeChatActivity activity = this.activity;
                final Uri uri = (Uri) output;
                // The callback is used once and cleared before it is invoked, so the callback
                // itself can install a new one. A null URI is still passed on.
                final Consumer<Uri> callback = activity.uriCallback;
                activity.uriCallback = null;
                if (callback != null) callback.accept(uri);
                break;
            }
            case 4: {
                NativeChatActivity activity = this.activity;
                final List<Uri> uris = (List<Uri>) output;
                // Sharing requires the owner user to still be signed in and at least one item. The
                // list is copied before it goes to the send action.
                if (!activity.ownerUserId.equals(activity.currentUserId()) || uris.isEmpty()) break;
                final ArrayList<Uri> items = new ArrayList<>(uris);
                final String conversationId = activity.ownerConversationId;
                final String userId = activity.ownerUserId;
                // The checkbox is handed to ShareCardAction together with the copied items and the
                // owner conversation.
                CheckBox original = new CheckBox(activity);
                original.setText("原图（文件较大，发送更慢）");
                new AlertDialog.Builder(activity)
                        .setTitle("发送 " + items.size() + " 项到当前聊天")
                        .setMessage("照片默认优化大小，视频保持原文件。")
                        .setView(original)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("发送",
                                new ShareCardAction(activity, userId, items, conversationId, original))
                        .show();
                break;
            }
            // Handles the file picker result. A null URI means nothing was chosen.
            case 5: {
                NativeChatActivity activity = this.activity;
                final Uri uri = (Uri) output;
                if (uri == null) {
                    break;
                }
                // The user and conversation captured when the picker opened (contextUserId,
                // contextConversationId) must still be the open ones.
                if (activity.currentConversation == null
                        || !activity.contextUserId.equals(activity.currentUserId())
                        || !activity.contextConversationId.equals(activity.currentConversationId()))
                    break;
                String userId = activity.currentUserId();
                String conversationId = activity.currentConversationId();
                // This name stays when the provider query fails or returns no row. Any exception
                // from the query is swallowed, so the confirm dialog still appears.
                String fileName = "所选文件";
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(0);
                        // A size is appended only when the provider reports one, giving a name
                        // such as "a.pdf · " followed by the formatted size.
                        if (!cursor.isNull(1)) fileName += " · " + ChatUtils.formatFileSize(cursor.getLong(1));
                    }
                } catch (Exception ignored) {
                }
                new AlertDialog.Builder(activity)
                        .setTitle("发送文件")
                        .setMessage(ChatUtils.builderOf(
                                fileName, "\n发送到「")
                                .append(activity.currentConversation.optString("title"))
                                .append("」？文件保持原始内容。")
                                .toString())
                        .setNegativeButton("取消", null)
                        .setPositiveButton("发送",
                                new PendingActionListener(
                                        activity, userId, conversationId, uri, 0))
                        .show();
                break;
            }
            // Handles the capture activity result. A result that is not OK or has no data is
            // ignored.
            case 6: {
                NativeChatActivity activity = this.activity;
                ActivityResult result = (ActivityResult) output;
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) break;
                Uri uri = result.getData().getData();
                if (uri == null) break;
                // If the chat changed during capture, the captured item is deleted through the
                // content resolver instead of being uploaded, and delete failures are ignored.
                if (activity.ownerUserId.equals(activity.currentUserId())
                        && activity.ownerConversationId.equals(activity.currentConversationId())) {
                    activity.captureUri = uri;
                    // captureFile is nulled, so the cleanup in the permission branches deletes no
                    // file for this URI.
                    activity.captureFile = null;
                    activity.uploadImage(uri);
                } else {
                    try { activity.getContentResolver().delete(uri, null, null); }
                    catch (Exception ignored) {}
                }
                break;
            }
            // Handles the location permission result. The result map is not read; the current
            // permission state is checked again, and either coarse or fine permission is enough.
            case 7: {
                final NativeChatActivity activity = this.activity;
                final Map<String, Boolean> result = (Map<String, Boolean>) output;
                if (!activity.locationUserId.equals(activity.currentUserId())
                        || !activity.locationConversationId.equals(activity.currentConversationId()))
                    break;
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.toast("发送当前位置需要定位权限");
                    break;
                }
                final String userId = activity.locationUserId;
                final String conversationId = activity.locationConversationId;
                final ChatActionConsumer callback =
                        new ChatActionConsumer(activity, 4, userId, conversationId);
                final LocationManager manager =
                        (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                Handler timeout = new Handler(Looper.getMainLooper());
                LinearLayout content = ChatUtils.createVerticalLayout(activity);
                int padding = ChatUtils.dpToPx(activity, 18.0F);
                content.setPadding(padding, padding, padding, padding);
                EditText name = new EditText(activity);
                name.setHint("位置名称（可选）");
                name.setSingleLine(true);
                name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
                content.addView(name);
                TextView status = ChatUtils.createTextView(
                        activity, "正在获取当前位置…", 14, 0xFF7B827E);
                content.addView(status);
                // These one-element arrays let the listener, the timeout task and the dialog
                // listeners share mutable state: the best fix so far, the cancel flag and the
                // registered listener.
                final Location[] best = {null};
                final boolean[] canceled = {false};
                final LocationListener[] holder = {null};
                final TaskRunnable timeoutTask =
                        new TaskRunnable(timeout, holder, manager, 9);
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("发送位置")
                        .setView(content)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("发送", null)
                        .create();
                // The listener is created after the dialog because it needs the dialog reference.
                // holder is filled before show(), so the show listener gets a populated holder.
                holder[0] = new LocationFixListener(
                        canceled, best, status, dialog, timeoutTask);
                // The observer is added to the activity lifecycle and is also handed to the
                // dismiss listener, together with the cancel flag and the timeout task.
                final DismissObserver dialogTask = new DismissObserver(1, dialog);
                activity.getLifecycle().addObserver(dialogTask);
                dialog.setOnDismissListener(new DialogDismissListener(
                        canceled, timeoutTask, activity, dialogTask));
                dialog.setOnShowListener(new LocationDialogShowListener(
                        dialog, best, name, callback, manager, holder, status, timeout,
                        timeoutTask));
                dialog.show();
                break;
            }
            // On true with a pending URI, the capture is uploaded. Otherwise the temp file is
            // deleted and both capture fields are cleared, so no stale capture remains.
            case 8: {
                NativeChatActivity activity = this.activity;
                final Boolean granted = (Boolean) output;
                if (granted && activity.captureUri != null) {
                    activity.uploadImage(activity.captureUri);
                } else {
                    if (activity.captureFile != null) activity.captureFile.delete();
                    activity.captureFile = null;
                    activity.captureUri = null;
                }
                break;
            }
            // Handles the account-switch result. switchTarget is read and reset to an empty
            // string. When it was empty, the cookie saved for the account stored under "previous"
            // is used instead, and that preference is removed on every outcome.
            case 9: {
                final NativeChatActivity activity = this.activity;
                ActivityResult result = (ActivityResult) output;
                String me = activity.switchTarget;
                activity.switchTarget = "";
                if (me.isEmpty()) {
                    String previous = activity.getSharedPreferences(
                            "account-switch", Context.MODE_PRIVATE).getString("previous", "");
                    if (!previous.isEmpty())
                        me = new SavedAccountStore((Context) activity).getCookieForAccount(previous);
                }
                activity.getSharedPreferences("account-switch", Context.MODE_PRIVATE)
                        .edit().remove("previous").apply();
                // On RESULT_OK, busy is cleared, the login page is hidden and the profile is
                // refreshed. Otherwise all cookies are removed, and CookieCallback receives the
                // fallback value and a dispatcher that wraps a kind-17 refresh.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    activity.busy = false;
                    activity.showLoginPage(false);
                    activity.refreshMe();
                } else {
                    ChatActionRunnable refresh = new ChatActionRunnable(activity, 17);
                    final DispatchConsumer showLoginPage = new DispatchConsumer(
                            2, refresh);
                    CookieManager manager = CookieManager.getInstance();
                    manager.removeAllCookies(
                            new CookieCallback(me, manager, showLoginPage));
                }
                break;
            }
            // Handled the same way as kind 8.
            case 12: {
                NativeChatActivity activity = this.activity;
                final Boolean granted = (Boolean) output;
                if (granted && activity.captureUri != null) {
                    activity.uploadImage(activity.captureUri);
                } else {
                    if (activity.captureFile != null) activity.captureFile.delete();
                    activity.captureFile = null;
                    activity.captureUri = null;
                }
                break;
            }
            // Handles the camera permission result. On a grant, a temp JPEG is created under
            // cache/capture, exposed through a FileProvider whose authority is the package name
            // plus ".capture", and its URI is passed to pickFileLauncher.
            case 13: {
                NativeChatActivity activity = this.activity;
                final Boolean granted = (Boolean) output;
                if (granted && activity.checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        activity.toast("拍摄需要相机权限，也可以从相册选择");
                        break;
                    }
                    try {
                        File cameraDir = new File(activity.getCacheDir(), "capture");
                        // The result of mkdirs is ignored. If the directory is still missing,
                        // createTempFile throws and the catch resets the capture state.
                        cameraDir.mkdirs();
                        activity.captureFile = File.createTempFile(
                                "qingchat-", ".jpg", cameraDir);
                        activity.captureUri = FileProvider.getUriForFile(
                                activity, activity.getPackageName() + ".capture",
                                activity.captureFile);
                        activity.pickFileLauncher.launch(activity.captureUri);
                    } catch (Exception e) {
                        // Any failure deletes a partly created file and clears both capture fields
                        // before the user is pointed to the gallery.
                        if (activity.captureFile != null) activity.captureFile.delete();
                        activity.captureFile = null;
                        activity.captureUri = null;
                        activity.toast("无法打开相机，请从相册选择");
                    }
                    break;
                }
                activity.toast("拍摄需要相机权限，也可以从相册选择");
                break;
            }
            // Handles the microphone permission result. A grant shows a hint only when the open
            // conversation is the one the voice request was made for; a denial always shows the
            // permission message.
            default:
            {
                NativeChatActivity activity = this.activity;
                final Boolean granted = (Boolean) output;
                if (granted && activity.currentConversation != null
                        && activity.currentConversationId().equals(activity.voiceConversationId))
                    activity.toast("已允许麦克风，请按住说话");
                else if (!granted) activity.toast("发送语音需要麦克风权限");
                break;
            }
        }
    }

    @Override
    public void request(String path, JSONObject body, JsonCallback callback) {
        // Forwards the call as a POST through the activity's API client.
        activity.api.post("POST", path, body, callback);
    }

    @Override
    public JSONObject run() {
        return ApiClient.jsonOf("accounts",
                new SavedAccountStore((Context) this.activity).getAccountsJson());
    }
}

/*
 * A single Runnable that carries out many unrelated UI actions, chosen by an integer kind, for
 * file download, charts, live chat, calls, QR scanning, trading and camera surfaces. Each kind
 * casts target and payload to the types it expects, so a kind paired with the wrong objects throws
 * ClassCastException. Instances are posted or run on the UI thread, and some kinds chain further
 * work: 20 posts a new kind 21 task, and 6 runs a nested UiTask. Any kind not matched by a case,
 * including every value above 28, falls to the default, which attaches a camera surface.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import camera.CameraSessionController;
import camera.RenderItem;
import camera.SurfaceProvider;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.FinanceCandleActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.MainActivity;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.QingPushReceiver;
import cn.cyvenor.qingchat.QingScanActivity;

import data.ContactStore;

import app.chat.widget.CallRef;

import adapter.SurfaceCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class UiTask implements Runnable {
    /**
     * Selects the branch in run(). Values outside 0 to 28 reach the camera-surface default.
     */
    public final int kind;
    /**
     * The object the action works on. Its runtime type must match the cast used by the chosen
     * kind.
     */
    public final Object target;
    /**
     * The argument for the action. It may be null only where the branch allows it, such as 17
     * (checked before running) and 21 (meaning no QR code).
     */
    public final Object payload;

    /**
     * Shortcut for kind 18: the token is compared with the stored owner, and the device is synced
     * only when they match.
     */
    public UiTask(String token, Context context) {
        kind = 18;
        target = context;
        payload = token;
    }

    public UiTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                FileDownloadDialog downloadDialog = (FileDownloadDialog) target;
                String message = (String) payload;
                // The error is dropped when canShow is false.
                if (downloadDialog.canShow()) {
                    downloadDialog.showError(message);
                }
                break;
            }
            case 1: {
                FileDownloadDialog downloadDialog = (FileDownloadDialog) target;
                File file = (File) payload;
                NativeChatActivity activity = downloadDialog.activity;
                if (downloadDialog.canShow()) {
                    // If the current cookie for the file URL differs from the dialog's token, the
                    // file is not opened. Objects.equals treats two nulls as equal.
                    if (!Objects.equals(downloadDialog.token, CookieManager.getInstance().getCookie(downloadDialog.fileUrl))) {
                        downloadDialog.showError("登录状态已变化，请重新打开文件");
                        return;
                    }
                    try {
                        // The authority is the package name plus ".capture". It must match a
                        // FileProvider declared by the app, or getUriForFile throws and the
                        // generic error branch runs.
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".capture", file);
                        downloadDialog.fileUri = fileUri;
                        // The dialog is dismissed only after startActivity returns, so a failure
                        // leaves it open to show the error.
                        activity.startActivity(FileDownloadDialog.buildViewIntent(fileUri, FileDownloadDialog.mimeTypeOf(downloadDialog.fileName)));
                        downloadDialog.dialog.dismiss();
                        return;
                    } catch (ActivityNotFoundException e) {
                        downloadDialog.showError("手机未安装可打开此文件的阅读器，可安装 PDF 阅读器或 WPS，也可先保存文件。");
                        return;
                    } catch (Exception e) {
                        downloadDialog.showError("无法调用手机阅读器，请重试或保存文件");
                        return;
                    }
                }
                break;
            }
            case 2: {
                FinanceCandleActivity financeCandleActivity = (FinanceCandleActivity) target;
                String indicator = (String) payload;
                // Empty means no indicator in that pane. It stays empty when the tapped indicator
                // is already the active one, so a second tap turns it off.
                String selected = "";
                // 0, 1, 5: overlay indicators; 2, 3, 6: lower-pane indicators; 4: volume toggle
                int group;
                switch (indicator) {
                    case "MA":
                        group = 0;
                        break;
                    case "EMA":
                        group = 1;
                        break;
                    case "KDJ":
                        group = 2;
                        break;
                    case "RSI":
                        group = 3;
                        break;
                    case "VOL":
                        group = 4;
                        break;
                    case "BOLL":
                        group = 5;
                        break;
                    case "MACD":
                        group = 6;
                        break;
                    default:
                        // Unknown names match no branch below, but the buttons and chart are still
                        // refreshed.
                        group = -1;
                        break;
                }
                switch (group) {
                    case 0:
                    case 1:
                    case 5:
                        // For example, with overlay "MA", tapping "MA" leaves selected empty and
                        // clears the overlay, while tapping "EMA" replaces MA with EMA. Lower-pane
                        // indicators follow the same pattern.
                        if (!financeCandleActivity.overlayIndicator.equals(indicator)) {
                            selected = indicator;
                        }
                        financeCandleActivity.overlayIndicator = selected;
                        break;
                    case 2:
                    case 3:
                    case 6:
                        if (!financeCandleActivity.lowerIndicator.equals(indicator)) {
                            selected = indicator;
                        }
                        financeCandleActivity.lowerIndicator = selected;
                        break;
                    case 4:
                        financeCandleActivity.showVolume = !financeCandleActivity.showVolume;
                        break;
                }
                // The chart's fields are copied from the activity and its indicators are
                // recomputed before invalidate, so the redraw uses the new selection.
                financeCandleActivity.updateIndicatorButtons();
                KLineChartView kLineChartView = financeCandleActivity.chartView;
                String mainIndicator = financeCandleActivity.overlayIndicator;
                String subIndicator = financeCandleActivity.lowerIndicator;
                boolean showVolume = financeCandleActivity.showVolume;
                kLineChartView.mainIndicator = mainIndicator;
                kLineChartView.subIndicator = subIndicator;
                kLineChartView.showVolume = showVolume;
                kLineChartView.recomputeIndicators();
                kLineChartView.invalidate();
                break;
            }
            case 3: {
                ImageView imageView = (ImageView) target;
                // A null payload clears the image.
                imageView.setImageBitmap((Bitmap) payload);
                break;
            }
            case 4: {
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) target;
                liveDemoActivity.chatContainer.removeView((ActionButton) payload);
                break;
            }
            case 5: {
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) target;
                String session = (String) payload;
                // The share dialog opens only while the session string is still valid, so a task
                // left over from an older session does nothing.
                if (liveDemoActivity.isSessionValid(session)) {
                    liveDemoActivity.showShareDialog();
                }
                break;
            }
            case 6: {
                Dialog dialog = (Dialog) target;
                UiTask next = (UiTask) payload;
                // The dialog is dismissed before the wrapped task runs, so the follow-up runs with
                // the dialog already gone.
                dialog.dismiss();
                next.run();
                break;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity) target;
                String page = (String) payload;
                // Keeps the activity's current mode and changes only the page.
                mainActivity.setAuthPage(mainActivity.mode, page);
                break;
            }
            case 8: {
                MarketPanel marketPanel = (MarketPanel) target;
                String[] quote = (String[]) payload;
                // The shared line is built from quote entries 0, 4 and 2 plus the price text for
                // the selected index, so the array needs at least five elements.
                marketPanel.activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", quote[0] + " (" + quote[4] + ") " + MarketPanel.priceText(marketPanel.selectedIndex) + " " + quote[2] + " · 演示行情 · 非实时"), "分享演示行情"));
                break;
            }
            case 9: {
                NativeChatActivity activity = (NativeChatActivity) target;
                Consumer callback = (Consumer) payload;
                // busy (the switch flag) is cleared and the content is made visible (0) before the
                // callback hears of the failure, so the UI is usable whatever the callback does.
                activity.busy = false;
                activity.rootLayout.setVisibility(0);
                callback.accept(new IOException("切换登录未完成，请重试"));
                // refreshMe runs after the callback, so the profile is reloaded whatever the
                // callback did.
                activity.refreshMe();
                break;
            }
            case 10: {
                VideoPlayer videoPlayer = (VideoPlayer) target;
                // Playback is paused before the follow-up action runs.
                videoPlayer.pause();
                ((ChatActionRunnable2) payload).run();
                break;
            }
            case 11: {
                VideoPlayer videoPlayer = (VideoPlayer) target;
                // Same as kind 10, but the follow-up is a ChatPayloadTask.
                videoPlayer.pause();
                ((ChatPayloadTask) payload).run();
                break;
            }
            case 12: {
                WebRtcCallSession callSession = (WebRtcCallSession) target;
                CallStringConsumer consumer = (CallStringConsumer) payload;
                // The remote offer is set: the held-back candidates go in, then the answer is made.
                callSession.drainPendingCandidates();
                callSession.createLocalDescription(true, consumer);
                break;
            }
            case 13: {
                WebRtcCallSession callSession = (WebRtcCallSession) target;
                Consumer consumer = (Consumer) payload;
                // The consumer is stored before either path runs, so both immediate delivery and
                // the timeout task can reach it.
                callSession.answerConsumer = consumer;
                // If ICE gathering is already complete, the description is delivered at once.
                // Otherwise timeoutTask is scheduled 8000 ms later on the main handler.
                if (callSession.peerConnection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                    callSession.deliverLocalDescription();
                    return;
                }
                Handler handler = callSession.mainHandler;
                Runnable runnable = callSession.timeoutTask;
                handler.postDelayed(runnable, 8000L);
                break;
            }
            case 14: {
                WebRtcCallSession callSession = (WebRtcCallSession) target;
                String reason = (String) payload;
                // Once the session is closed, a late failure does nothing.
                if (!callSession.closed) {
                    ((CallActivity) callSession.callRef.activity).endWithReason("failed", reason);
                }
                break;
            }
            case 15: {
                RtcPeerObserver observer = (RtcPeerObserver) target;
                IceCandidate iceCandidate = (IceCandidate) payload;
                WebRtcCallSession callSession = observer.host;
                if (!callSession.closed) {
                    CallRef listener = callSession.callRef;
                    String sdp = iceCandidate.sdp;
                    Object sdpMid = iceCandidate.sdpMid;
                    // A missing sdpMid becomes JSONObject.NULL, so the key carries an explicit
                    // JSON null rather than a Java null.
                    JSONObject candidate = ApiClient.jsonOf("candidate", sdp, "sdpMid",
                            sdpMid == null ? JSONObject.NULL : sdpMid, "sdpMLineIndex", iceCandidate.sdpMLineIndex);
                    CallActivity callActivity = (CallActivity) listener.activity;
                    boolean active = callActivity.isActive();
                    Runnable flushTask = callActivity.candidateFlushTask;
                    Handler handler = callActivity.mainHandler;
                    // Candidates are queued only while the activity is active and the session id
                    // matches its current request, so candidates from an earlier attempt are
                    // dropped.
                    if (active && listener.sessionId == callActivity.requestId) {
                        ContactStore pending = callActivity.iceCandidates;
                        String key = ContactStore.keyOf(candidate);
                        HashSet keys = (HashSet) pending.knownKeys;
                        // Queue each distinct candidate once, at most 128 of them
                        if (keys.size() < 128 && keys.add(key)) {
                            ((LinkedHashMap) pending.candidates).put(key, candidate);
                        }
                        // Send the queued candidates in one batch shortly after the last one arrives
                        handler.removeCallbacks(flushTask);
                        // Each new candidate pushes the flush back another 150 ms. For example,
                        // candidates arriving at 0, 100 and 200 ms flush once at 350 ms.
                        handler.postDelayed(flushTask, 150L);
                    }
                }
                break;
            }
            case 16: {
                RtcPeerObserver observer = (RtcPeerObserver) target;
                PeerConnection.PeerConnectionState peerConnectionState = (PeerConnection.PeerConnectionState) payload;
                WebRtcCallSession callSession = observer.host;
                if (!callSession.closed) {
                    CallRef listener = callSession.callRef;
                    // The state is compared by enum name. States other than CONNECTED,
                    // DISCONNECTED and FAILED are ignored.
                    String state = peerConnectionState.name();
                    CallActivity callActivity = (CallActivity) listener.activity;
                    if (callActivity.isActive()) {
                        if ("CONNECTED".equals(state)) {
                            // startTime is set only on the first CONNECTED, so a reconnect after
                            // a drop does not restart the call timer.
                            if (!callActivity.connected) {
                                callActivity.connected = true;
                                callActivity.startTime = SystemClock.elapsedRealtime();
                            }
                            // Clearing networkLostAt marks the network as recovered, so a later
                            // DISCONNECTED records a fresh loss time.
                            callActivity.networkLostAt = 0L;
                            callActivity.updateLayoutForMode();
                            callActivity.hangupButton.setText("挂断");
                            callActivity.statusLabel.setText("通话已接通");
                            // The heartbeat is sent on every CONNECTED, including reconnects, but
                            // only when callId is not empty.
                            if (!callActivity.callId.isEmpty()) {
                                callActivity.api.post("POST", ChatUtils.concat(new StringBuilder("/chat/calls/"), callActivity.callId, "/heartbeat"),
                                        ApiClient.jsonOf("connected", Boolean.TRUE), new EmptyResultCallback(1));
                            }
                        } else if ("DISCONNECTED".equals(state)) {
                            // Only the first DISCONNECTED since the last CONNECTED records the
                            // time, so repeated drops keep the original loss moment.
                            if (callActivity.networkLostAt == 0L) {
                                callActivity.networkLostAt = SystemClock.elapsedRealtime();
                            }
                            callActivity.statusLabel.setText("网络不稳定，正在恢复…");
                        } else if ("FAILED".equals(state)) {
                            // The failure message depends on whether a network relay is configured
                            // (hasRelay).
                            callActivity.endWithReason("failed",
                                    callActivity.hasRelay
                                    ? "连接失败，请检查网络后重试"
                                    : "连接失败，当前服务未配置网络中继");
                        }
                    }
                }
                break;
            }
            case 17: {
                ContactStore store = (ContactStore) target;
                Runnable runnable = (Runnable) payload;
                // The runnable runs only if the store's session is still open. A null runnable is
                // skipped.
                if (!((WebRtcCallSession) store.session).closed && runnable != null) {
                    runnable.run();
                }
                break;
            }
            case 18: {
                String token = (String) payload;
                Context context = (Context) target;
                SharedPreferences prefs = UserSession.prefs(context);
                // The sync runs only when the token equals the stored owner, so a task queued for
                // a different owner does nothing.
                if (token.equals(prefs.getString("owner", ""))) {
                    UserSession.syncDevice(context);
                }
                break;
            }
            case 19:
                // Hands the JSON message and context to the push receiver's handler.
                QingPushReceiver.handleMessage((Context) target, (JSONObject) payload);
                break;
            case 20: {
                QingScanActivity qingScanActivity = (QingScanActivity) target;
                Uri uri = (Uri) payload;
                String result = null;
                try {
                    // decodeScaled gets 1600 as its size argument. A null bitmap is turned into an
                    // exception so it takes the same path as any other unreadable image.
                    Bitmap bitmap = ChatUtils.decodeScaled(qingScanActivity.getContentResolver(), uri, 1600);
                    if (bitmap == null) {
                        throw new IOException("Invalid image");
                    }
                    try {
                        result = QingScanActivity.decodeQrFromBitmap(bitmap);
                    } finally {
                        // Recycled in finally, so the bitmap's memory is released whether or not
                        // QR decoding succeeds.
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    // Unreadable image: reported as "no code found"
                }
                // The result, possibly null, is passed to a kind 21 task on the UI thread, because
                // this branch may run off the main thread.
                qingScanActivity.runOnUiThread(new UiTask(qingScanActivity, result, 21));
                break;
            }
            case 21: {
                QingScanActivity qingScanActivity = (QingScanActivity) target;
                String result = (String) payload;
                // busy is cleared before the finished check, so it is reset even when the activity
                // is finishing or destroyed.
                qingScanActivity.busy = false;
                if (qingScanActivity.finished || qingScanActivity.isDestroyed()) {
                    break;
                }
                // Null covers both "no code found" and "image could not be read". Scanning
                // restarts after the toast.
                if (result == null) {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(qingScanActivity, "未识别到二维码，请选择清晰图片", 1).show();
                    qingScanActivity.startScanning();
                    break;
                } else {
                    qingScanActivity.finishWithResult(result);
                    break;
                }
            }
            case 22: {
                FundPanel fundPanel = (FundPanel) target;
                // The payload is already-formatted balance text, appended after the label.
                fundPanel.showAlert("交易账户账本余额  " + ((String) payload));
                break;
            }
            case 23: {
                GameRecordsView gameRecordsView = (GameRecordsView) target;
                TradeSettings settings = (TradeSettings) payload;
                // Only asks for confirmation. The cancellation itself is left to
                // DialogChoiceListener kind 19 with the given settings, and the cancel button has
                // no listener.
                new AlertDialog.Builder(gameRecordsView.context).setTitle("撤销委托").setNegativeButton("取消", null).setPositiveButton("确认撤单", new DialogChoiceListener(gameRecordsView, settings, 19)).show();
                break;
            }
            case 24: {
                TradePanel tradePanel = (TradePanel) target;
                List list = (List) payload;
                // batchRunning is set before the call, so a repeated trigger while a batch is
                // running is ignored.
                if (!tradePanel.batchRunning) {
                    tradePanel.batchRunning = true;
                    tradePanel.cancelOrClosePositions(list, 0, 0, false);
                }
                break;
            }
            case 25: {
                AlertDialog alertDialog = (AlertDialog) target;
                // Like kind 6, but for an AlertDialog and a plain Runnable: dismiss first, then
                // run.
                alertDialog.dismiss();
                ((Runnable) payload).run();
                break;
            }
            case 26: {
                TradePanel tradePanel = (TradePanel) target;
                String orderId = (String) payload;
                // Only the confirm button gets a listener, carrying the order id. The cancel
                // button just closes the dialog.
                new AlertDialog.Builder(tradePanel.activity).setTitle("撤销委托").setMessage("撤单后，委托占用的保证金会退回。").setNegativeButton("取消", null).setPositiveButton("确认撤单", new OrderDialogClickListener(tradePanel, orderId, 0)).show();
                break;
            }
            case 27: {
                ChatResultHandler chatResultHandler = (ChatResultHandler) target;
                ActionConsumer2 actionConsumer2 = (ActionConsumer2) payload;
                // Requests the bonus path with a kind 18 ResponseHandler that wraps the consumer.
                chatResultHandler.onUpdate("/chat/trading/game/bonus", new ResponseHandler(18, actionConsumer2));
                break;
            }
            case 28: {
                CameraSessionController cameraSessionController = (CameraSessionController) target;
                RenderItem renderItem = (RenderItem) payload;
                // Only appends to renderItems; nothing is drawn here.
                cameraSessionController.renderItems.add(renderItem);
                break;
            }
            default: {
                CameraSessionController cameraSessionController = (CameraSessionController) target;
                SurfaceProvider surfaceProvider = (SurfaceProvider) payload;
                // The surface is requested on the controller's executor with a kind 1
                // SurfaceCallback. It is then attached to the renderer and stored under its
                // provider in surfaceMap.
                Surface surface = surfaceProvider.provideSurface(cameraSessionController.executor, new SurfaceCallback(cameraSessionController, surfaceProvider, 1));
                cameraSessionController.renderer.attachSurface(surface);
                cameraSessionController.surfaceMap.put(surfaceProvider, surface);
                break;
            }
        }
    }
}

/*
 * Packs an integer selector and three untyped arguments into one Runnable, so camera, chat,
 * trading, location and video code can queue work on an executor or Handler. run() switches on
 * taskType, casts arg1 to arg3 to the types that branch expects and performs the step. If a
 * selector is paired with the wrong arguments, the task fails with ClassCastException only when it
 * runs. Several branches hand results back by posting to an owner's mainHandler, and two extra
 * constructors fix taskType at 19 or 22.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.hardware.camera2.CameraCaptureSession;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Size;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.TextView;

import app.camera.CameraCaptureRequest;
import app.camera.ScreenFlashController;
import app.camera2.Camera2CaptureProcessor;
import app.capture.CaptureDispatcher;
import app.chat.ApiClient;
import app.chat.AppUpdateManager;
import app.chat.ChatActionRunnable2;
import app.chat.ChatStateCallback;
import app.chat.ChatPayloadTask;
import app.chat.DialogChoiceListener3;
import app.chat.EventStreamClient;
import app.chat.ForwardDialog;
import app.chat.GenericCallback;
import app.chat.JsonCallback;
import app.chat.JsonTask;
import app.chat.MonthPickerListener;
import app.chat.OrderDialogClickListener;
import app.chat.OrderSubmitTask;
import app.chat.PriceRowFactory;
import app.chat.PrivacySettingsView;
import app.chat.ResponseHandler;
import app.chat.RtcPeerObserver;
import app.chat.SettlementDialog;
import app.chat.TradeGameView;
import app.chat.TradePanel;
import app.chat.UpdateInfo;
import app.chat.VideoPlayer;
import app.chat.ViewToggleTask;
import app.chat.WebRtcCallSession;
import app.chat.widget.AppSession;
import app.common.ContactStore;
import app.compat.SurfacePreparedListener;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import app.preview.CameraListenerRegistry;
import app.preview.ResultRunnable;
import app.preview.SurfaceSetupState;
import app.preview.SurfaceViewPresenter;
import app.retry.CameraRetryController;
import app.session.CameraSessionController;
import app.session.CameraStateKey;
import java.util.Objects;

import cn.cyvenor.qingchat.LiveDemoActivity;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

/* Runs one of several deferred tasks, selected by taskType, on up to three captured arguments. */
public final class TaskRunnable implements Runnable {
    /**
     * Chooses the branch of run(). Values 0 to 28 each have a branch; every other value, negatives
     * included, reaches the default surface-prepared callback.
     */
    public final int taskType;
    /**
     * Kept as Object and cast only inside run(), so the required type of each argument is fixed by
     * taskType and not checked when the task is built.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * Takes the arguments in the order run() casts them, with the selector last; nothing is
     * validated here.
     */
    public TaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.taskType = i;
        this.arg1 = obj;
        this.arg2 = obj2;
        this.arg3 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskType) {
            // Reports a finished list to the ExecutorCallback in arg2. A non-null Throwable goes
            // to onError and the list is ignored; otherwise onSuccess receives the list even if it
            // is null. The callback runs on the current thread, not on the stored executor.
            case 0:
                Throwable th = (Throwable) this.arg1;
                ExecutorCallback executorCallback = (ExecutorCallback) this.arg2;
                List list = (List) this.arg3;
                if (th != null) {
                    executorCallback.callback.onError(th);
                } else {
                    executorCallback.callback.onSuccess(list);
                }
                break;
            // Removes an observer from the state LiveData of the camera whose id equals arg3.
            case 1:
                ArrayList it = (ArrayList) this.arg1;
                androidx.lifecycle.Observer observer = (androidx.lifecycle.Observer) this.arg2;
                String id = (String) this.arg3;
                // An IllegalArgumentException from the search or the removal is swallowed, and the
                // observer stays registered.
                try {
                    Object found = null;
                    int count = it.size();
                    int i = 0;
                    // Linear scan that stops at the first match; Objects.equals lets a null id
                    // match a camera whose id is also null.
                    while (i < count) {
                        Object next = it.get(i);
                        i++;
                        if (Objects.equals(((CameraInfoItem) next).getCameraId(), id)) {
                            found = next;
                            break;
                        }
                    }
                    CameraInfoItem cameraInfoItem = (CameraInfoItem) found;
                    // If no camera matches, or the match has no state data, nothing happens.
                    if (cameraInfoItem != null) {
                        androidx.lifecycle.LiveData stateData = cameraInfoItem.getStateData();
                        if (stateData != null) {
                            stateData.removeObserver(observer);
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
                break;
            // Takes a new surface request for a SurfaceView. The setup state is reset first; then
            // either the request is dropped because a reset was pending, or its details are
            // recorded.
            case 2:
                SurfaceViewPresenter surfaceViewPresenter = (SurfaceViewPresenter) this.arg1;
                cameracore.SurfaceRequest surfaceRequest = (cameracore.SurfaceRequest) this.arg2;
                DownloadManager downloadManager = (DownloadManager) this.arg3;
                SurfaceSetupState surfaceSetupState = surfaceViewPresenter.setupState;
                surfaceSetupState.reset();
                // A pending reset is consumed once: the flag is cleared, the request's d() is
                // called and its k is set to null, and the request is not stored.
                if (surfaceSetupState.pendingReset) {
                    surfaceSetupState.pendingReset = false;
                    surfaceRequest.d();
                    surfaceRequest.k.set(null);
                } else {
                    surfaceSetupState.request = surfaceRequest;
                    surfaceSetupState.completer = downloadManager;
                    Size size = surfaceRequest.b;
                    surfaceSetupState.resolution = size;
                    surfaceSetupState.surfaceReady = false;
                    // If the current surface is not valid, the holder gets the request's
                    // resolution as a fixed size, for example 1280 by 720, so the surface is
                    // recreated at that size.
                    if (!surfaceSetupState.isSurfaceValid()) {
                        e0.h_2.m("SurfaceViewImpl", "Wait for new Surface creation.");
                        surfaceSetupState.owner.surfaceView.getHolder().setFixedSize(size.getWidth(), size.getHeight());
                    }
                }
                break;
            // Stores the downloaded file and release info on the manager first, then replaces the
            // open dialog with the ready dialog.
            case 3:
                AppUpdateManager appUpdateManager = (AppUpdateManager) this.arg1;
                File file = (File) this.arg2;
                UpdateInfo updateInfo = (UpdateInfo) this.arg3;
                appUpdateManager.apkFile = file;
                appUpdateManager.releaseInfo = updateInfo;
                appUpdateManager.dismissDialog();
                appUpdateManager.showReadyDialog();
                break;
            // Opens a month picker that starts on the first day of the given month and cannot go
            // past localDate.
            case 4:
                AppSession appSession = (AppSession) this.arg1;
                YearMonth yearMonth = (YearMonth) this.arg2;
                LocalDate localDate = (LocalDate) this.arg3;
                // getClass() throws a NullPointerException here if appSession is null, before any
                // dialog is built.
                appSession.getClass();
                // DatePickerDialog months are zero-based, so getMonthValue() - 1 maps March (3) to
                // index 2; the day is fixed at 1.
                DatePickerDialog datePickerDialog = new DatePickerDialog((Activity) appSession.activity, new MonthPickerListener(appSession, localDate), yearMonth.getYear(), yearMonth.getMonthValue() - 1, 1);
                datePickerDialog.setTitle("选择月份");
                // The upper bound is the start of localDate in the system time zone, as epoch
                // milliseconds, so the picker blocks any later day.
                datePickerDialog.getDatePicker().setMaxDate(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                datePickerDialog.show();
                break;
            // Runs a JSON task on the current thread unless the client is shut down, then posts
            // the outcome to the client's mainHandler through a ResultRunnable with selector 1.
            case 5:
                ApiClient apiClient = (ApiClient) this.arg1;
                JsonTask jsonTask = (JsonTask) this.arg2;
                JsonCallback jsonCallback = (JsonCallback) this.arg3;
                // After shutdown the task is skipped and the callback is never invoked.
                if (!apiClient.shutdown) {
                    JSONObject result = null;
                    Exception error = null;
                    try {
                        result = jsonTask.run();
                    } catch (Exception e) {
                        error = e;
                    }
                    apiClient.mainHandler.post(new ResultRunnable(apiClient, jsonCallback, result, error, 1));
                }
                break;
            // Keeps a server-sent event stream on path open until the client is closed. Each
            // connection state change and each change event is passed to the callback through the
            // client's mainHandler.
            case 6:
                EventStreamClient eventStreamClient = (EventStreamClient) this.arg1;
                String path = (String) this.arg2;
                ChatStateCallback chatStateCallback = (ChatStateCallback) this.arg3;
                // Delay before reconnecting, in milliseconds. It doubles after each wait and is
                // capped at 15000, giving waits of 1000, 2000, 4000, 8000 and then 15000.
                int retryDelay = 1000;
                // The closed flag is checked before each connection, before each line is read and
                // before each wait, so closing stops the loop at the next check.
                while (!eventStreamClient.closed) {
                    try {
                        // The connection is kept on the client so that the outer finally block can
                        // disconnect it however the attempt ends.
                        eventStreamClient.connection = ApiClient.openConnection3(ApiClient.origin() + path);
                        eventStreamClient.connection.setRequestProperty("Accept", "text/event-stream");
                        // If no line arrives for 45 seconds the read throws; this counts as a
                        // failed attempt and leads to a reconnect.
                        eventStreamClient.connection.setReadTimeout(45000);
                        int responseCode = eventStreamClient.connection.getResponseCode();
                        // A 401 posts a ViewToggleTask with mode 0 and returns, ending the task
                        // with no retry; the finally block still disconnects.
                        if (responseCode == 401) {
                            ViewToggleTask viewToggleTask = new ViewToggleTask(chatStateCallback, 0);
                            eventStreamClient.mainHandler.post(new CaptureDispatcher(eventStreamClient, viewToggleTask, 27));
                            return;
                        }
                        // Any other non-200 code becomes an IOException, so it follows the common
                        // failure path.
                        if (responseCode != 200) {
                            throw new IOException();
                        }
                        // Once the stream is being read, the next retry starts again from the shortest delay.
                        try {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(eventStreamClient.connection.getInputStream(), StandardCharsets.UTF_8))) {
                                StringBuilder sb = new StringBuilder();
                                // Makes sure the mode 1 notification is posted at most once per
                                // connection, on the first completed event that has a name.
                                boolean connectedNotified = false;
                                String eventName = "";
                                while (!eventStreamClient.closed) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    // The prefix lengths are 7 for "event: " and 6 for "data: ".
                                    // Several data lines are joined with no separator.
                                    if (line.startsWith("event: ")) {
                                        eventName = line.substring(7);
                                        continue;
                                    }
                                    // A data line is appended only while the buffer holds fewer
                                    // than 65536 characters, so later data lines of an oversized
                                    // event are dropped. Lines with any other prefix are ignored.
                                    if (line.startsWith("data: ") && sb.length() < 65536) {
                                        sb.append(line.substring(6));
                                        continue;
                                    }
                                    // An empty line ends one server-sent event.
                                    if (line.isEmpty()) {
                                        if (!connectedNotified && !eventName.isEmpty()) {
                                            ViewToggleTask viewToggleTask2 = new ViewToggleTask(chatStateCallback, 1);
                                            eventStreamClient.mainHandler.post(new CaptureDispatcher(eventStreamClient, viewToggleTask2, 27));
                                            connectedNotified = true;
                                        }
                                        // Only change events are parsed. The data is read as a
                                        // JSON object, and its mutations array is wrapped in a
                                        // selector 26 CaptureDispatcher, which is then posted
                                        // inside a selector 27 dispatcher. Bad JSON still posts,
                                        // with null mutations.
                                        if (eventName.equals("change")) {
                                            JSONArray mutations;
                                            try {
                                                mutations = new JSONObject(sb.toString()).optJSONArray("mutations");
                                            } catch (Exception e) {
                                                mutations = null;
                                            }
                                            CaptureDispatcher captureDispatcher = new CaptureDispatcher(mutations, chatStateCallback, 26);
                                            eventStreamClient.mainHandler.post(new CaptureDispatcher(eventStreamClient, captureDispatcher, 27));
                                        }
                                        // The buffer and event name are reset after every blank
                                        // line, whether or not the event was used.
                                        sb.setLength(0);
                                        eventName = "";
                                    }
                                }
                                // If the server ends the stream while the client is still open,
                                // this becomes an exception, so it is reported and retried like
                                // any other failure.
                                if (!eventStreamClient.closed) {
                                    throw new EOFException("Event stream closed");
                                }
                            }
                        } finally {
                            retryDelay = 1000;
                        }
                    } catch (Exception e) {
                        // Every failed attempt posts a ViewToggleTask with mode 2, whether the
                        // failure came from connecting, a non-200 code, a read error or the end of
                        // the stream.
                        ViewToggleTask viewToggleTask3 = new ViewToggleTask(chatStateCallback, 2);
                        eventStreamClient.mainHandler.post(new CaptureDispatcher(eventStreamClient, viewToggleTask3, 27));
                    } finally {
                        // Runs after every attempt, the 401 return included, so the connection is
                        // disconnected and cleared each time.
                        if (eventStreamClient.connection != null) {
                            eventStreamClient.connection.disconnect();
                        }
                        eventStreamClient.connection = null;
                    }
                    // The wait is skipped once the client is closed; an interrupt during the wait
                    // ends the loop for good.
                    if (!eventStreamClient.closed) {
                        try {
                            Thread.sleep(retryDelay);
                            retryDelay = Math.min(15000, retryDelay * 2);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                break;
            // Replaces one dialog with a settlement dialog for the given date, showing and styling
            // it before loading its first page.
            case 7:
                PriceRowFactory priceRowFactory = (PriceRowFactory) this.arg1;
                AlertDialog alertDialog = (AlertDialog) this.arg2;
                LocalDate localDate2 = (LocalDate) this.arg3;
                alertDialog.dismiss();
                SettlementDialog settlementDialog = new SettlementDialog(priceRowFactory, localDate2);
                AlertDialog alertDialog2 = settlementDialog.dialog;
                alertDialog2.show();
                priceRowFactory.builder.styleDialog(alertDialog2, 530);
                settlementDialog.loadPage(1);
                break;
            // Shows the forward dialog's loading state, then requests /chat/me with a selector 3
            // GenericCallback that carries the dialog and arg3.
            case 8:
                LiveDemoActivity liveDemoActivity = (LiveDemoActivity) this.arg1;
                ForwardDialog forwardDialog = (ForwardDialog) this.arg2;
                String str2 = (String) this.arg3;
                forwardDialog.showLoading();
                liveDemoActivity.api.get("/chat/me", new GenericCallback(liveDemoActivity, forwardDialog, str2, 3));
                break;
            // Stops a location request. Every pending callback and message on the handler is
            // dropped, since a null token matches all of them. Then the listener in slot 0, if
            // set, is unregistered, and any exception is ignored.
            case 9:
                Handler handler = (Handler) this.arg1;
                LocationListener[] locationListenerArr = (LocationListener[]) this.arg2;
                LocationManager locationManager = (LocationManager) this.arg3;
                handler.removeCallbacksAndMessages(null);
                LocationListener locationListener = locationListenerArr[0];
                if (locationListener != null) {
                    try {
                        locationManager.removeUpdates(locationListener);
                    } catch (Exception e) {
                    }
                }
                break;
            // Runs the TaskRunnable in arg1 first. If slot 0 still holds no location, it then
            // tells the user that no location is available for now and to retry where network or
            // satellite signal is good.
            case 10:
                TaskRunnable taskRunnable = (TaskRunnable) this.arg1;
                Location[] locationArr = (Location[]) this.arg2;
                TextView textView = (TextView) this.arg3;
                taskRunnable.run();
                if (locationArr[0] == null) {
                    textView.setText("暂时无法定位，请在网络或卫星信号良好的位置重试。");
                }
                break;
            // Shows the player's controls and a two-item menu, Forward and Save to phone; the
            // choice goes to a DialogChoiceListener3 with selector 2.
            case 11:
                VideoPlayer videoPlayer = (VideoPlayer) this.arg1;
                ChatActionRunnable2 chatActionRunnable2 = (ChatActionRunnable2) this.arg2;
                ChatPayloadTask chatTask2 = (ChatPayloadTask) this.arg3;
                videoPlayer.setControlsVisible(true);
                new AlertDialog.Builder(videoPlayer.activity).setItems(new String[]{"转发", "保存到手机"}, new DialogChoiceListener3(videoPlayer, chatActionRunnable2, chatTask2, 2)).show();
                break;
            // Attaches the remote video track to the renderer and records it on the session only
            // while the session is open; once closed, the track is left unattached.
            case 12:
                RtcPeerObserver rtcPeerObserver = (RtcPeerObserver) this.arg1;
                VideoTrack videoTrack = (VideoTrack) this.arg2;
                SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) this.arg3;
                WebRtcCallSession webRtcCallSession = rtcPeerObserver.host;
                if (!webRtcCallSession.closed) {
                    webRtcCallSession.remoteVideoTrack = videoTrack;
                    videoTrack.addSink(surfaceViewRenderer);
                }
                break;
            // Passes the session description to the consumer only when the store's session is
            // still open and a consumer was given.
            case 13:
                data.ContactStore contactStore = (data.ContactStore) this.arg1;
                Consumer consumer = (Consumer) this.arg2;
                SessionDescription sessionDescription = (SessionDescription) this.arg3;
                if (!((WebRtcCallSession) contactStore.session).closed && consumer != null) {
                    consumer.accept(sessionDescription);
                }
                break;
            case 14:
                ((PrivacySettingsView) this.arg1).showSystemSettingsDialog((String) this.arg2, (String) this.arg3);
                break;
            // Applies the fund source chosen in slot 0 of the int array, refreshes the view, then
            // closes the dialog.
            case 15:
                TradeGameView tradeGameView = (TradeGameView) this.arg1;
                int[] iArr = (int[]) this.arg2;
                AlertDialog alertDialog3 = (AlertDialog) this.arg3;
                tradeGameView.getClass();
                tradeGameView.fundSource = iArr[0];
                tradeGameView.refreshView();
                alertDialog3.dismiss();
                break;
            // Always closes the dialog, but submits the order only if no request is loading. While
            // isLoading is true, further calls just close the dialog, and this branch never clears
            // the flag.
            case 16:
                TradeGameView tradeGameView2 = (TradeGameView) this.arg1;
                AlertDialog alertDialog4 = (AlertDialog) this.arg2;
                JSONObject jSONObject = (JSONObject) this.arg3;
                alertDialog4.dismiss();
                if (!tradeGameView2.isLoading) {
                    tradeGameView2.isLoading = true;
                    tradeGameView2.fundSourceConfig = jSONObject;
                    tradeGameView2.chatClient.request("/chat/trading/game/orders", jSONObject, new ResponseHandler(17, tradeGameView2));
                }
                break;
            // Asks for confirmation before closing a position. The message is arg2 followed by a
            // note that it settles at the exchange's current quote. Cancel has no listener, and
            // confirm passes arg3 to an OrderDialogClickListener with selector 1.
            case 17:
                TradePanel tradePanel = (TradePanel) this.arg1;
                String str3 = (String) this.arg2;
                String str4 = (String) this.arg3;
                new AlertDialog.Builder(tradePanel.activity).setTitle("确认平仓").setMessage(str3.concat("以交易所当前报价结算。")).setNegativeButton("取消", null).setPositiveButton("确认平仓", new OrderDialogClickListener(tradePanel, str4, 1)).show();
                break;
            // The checkbox state is copied to autoRefreshEnabled before the submit task runs, so
            // the task sees the new value.
            case 18:
                TradePanel tradePanel2 = (TradePanel) this.arg1;
                CheckBox checkBox = (CheckBox) this.arg2;
                OrderSubmitTask orderSubmitTask = (OrderSubmitTask) this.arg3;
                tradePanel2.autoRefreshEnabled = checkBox.isChecked();
                orderSubmitTask.run();
                break;
            // Submits the capture request on the current thread and completes the completer with
            // null on success. A RuntimeException is passed to the completer instead of
            // propagating.
            case 19:
                CameraSessionController cameraSessionController = (CameraSessionController) this.arg1;
                CameraCaptureRequest cameraCaptureRequest = (CameraCaptureRequest) this.arg2;
                CallbackToFutureAdapter.Completer callbackCompleter = (CallbackToFutureAdapter.Completer) this.arg3;
                Map map = Collections.EMPTY_MAP;
                try {
                    cameraSessionController.processor.submit(cameraCaptureRequest);
                    callbackCompleter.set(null);
                    break;
                } catch (RuntimeException e) {
                    callbackCompleter.setException(e);
                    break;
                }
            // Runs exactly one of the two runnables on the current thread: arg2 when the
            // controller is ready, arg3 otherwise.
            case 20:
                CameraSessionController cameraSessionController2 = (CameraSessionController) this.arg1;
                Runnable runnable = (Runnable) this.arg2;
                Runnable runnable2 = (Runnable) this.arg3;
                if (cameraSessionController2.ready) {
                    runnable.run();
                    break;
                } else {
                    runnable2.run();
                    break;
                }
            case 21:
                ((ContactStore) this.arg1).apply((CameraStateKey) this.arg2, (Map.Entry) this.arg3);
                break;
            // Same as selector 19, but the request goes to the retry controller's processor.
            case 22:
                CameraRetryController cameraRetryController = (CameraRetryController) this.arg1;
                CameraCaptureRequest cameraCaptureRequest2 = (CameraCaptureRequest) this.arg2;
                CallbackToFutureAdapter.Completer callbackCompleter2 = (CallbackToFutureAdapter.Completer) this.arg3;
                Map map2 = Collections.EMPTY_MAP;
                try {
                    cameraRetryController.processor.submit(cameraCaptureRequest2);
                    callbackCompleter2.set(null);
                    break;
                } catch (RuntimeException e) {
                    callbackCompleter2.setException(e);
                    break;
                }
            // Same choice as selector 20, keyed on the retry controller's ready flag.
            case 23:
                CameraRetryController cameraRetryController2 = (CameraRetryController) this.arg1;
                Runnable runnable3 = (Runnable) this.arg2;
                Runnable runnable4 = (Runnable) this.arg3;
                if (cameraRetryController2.ready) {
                    runnable3.run();
                    break;
                } else {
                    runnable4.run();
                    break;
                }
            // Registers a listener and its executor in the processor's registry. The casts require
            // the registry to hold a HashSet and an ArrayMap. Adding the same handler again keeps
            // one set entry and replaces its executor.
            case 24:
                Camera2CaptureProcessor camera2CaptureProcessor = (Camera2CaptureProcessor) this.arg1;
                Executor executor = (Executor) this.arg2;
                DismissHandler dismissHandler = (DismissHandler) this.arg3;
                CameraListenerRegistry cameraListenerRegistry = camera2CaptureProcessor.registry;
                ((HashSet) cameraListenerRegistry.listeners).add(dismissHandler);
                ((ArrayMap) cameraListenerRegistry.executors).put(dismissHandler, executor);
                break;
            // Starts the screen flash UI with a deadline three seconds from now, the current time
            // plus 3000 ms. It uses the callback currently in the AtomicReference, which is null
            // if none was set.
            case 25:
                o.p0_2 screenFlashTask = (o.p0_2) this.arg1;
                AtomicReference atomicReference = (AtomicReference) this.arg2;
                CallbackToFutureAdapter.Completer callbackCompleter3 = (CallbackToFutureAdapter.Completer) this.arg3;
                e0.h_2.m("Camera2CapturePipeline", "ScreenFlashTask#preCapture: invoking applyScreenFlashUi");
                ScreenFlashController screenFlashController = screenFlashTask.d;
                long currentTimeMillis = System.currentTimeMillis();
                g0.i_2 flashCallback = (g0.i_2) atomicReference.get();
                screenFlashController.applyScreenFlashUi(currentTimeMillis + TimeUnit.SECONDS.toMillis(3L), flashCallback);
                // The completer is set as soon as applyScreenFlashUi returns, without waiting for
                // the flash callback.
                callbackCompleter3.set(null);
                break;
            // Selectors 26 to 28 only forward their three arguments, in order, to static helpers
            // of the WebRTC renderer classes, so that work runs on whatever thread executes this
            // task.
            case 26:
                EglRenderer.f((EglRenderer) this.arg1, (CountDownLatch) this.arg2, (EglRenderer.FrameListener) this.arg3);
                break;
            case 27:
                EglRenderer.b((EglRenderer) this.arg1, (CountDownLatch) this.arg2, (EglRenderer.RenderListener) this.arg3);
                break;
            case 28:
                VideoFileRenderer.d((VideoFileRenderer) this.arg1, (VideoFrame.I420Buffer) this.arg2, (VideoFrame) this.arg3);
                break;
            // Every selector not matched above ends here and forwards the session and surface to
            // the listener's onSurfacePrepared callback.
            default:
                SurfacePreparedListener surfacePreparedListener = (SurfacePreparedListener) this.arg1;
                CameraCaptureSession cameraCaptureSession = (CameraCaptureSession) this.arg2;
                Surface surface = (Surface) this.arg3;
                surfacePreparedListener.callback.onSurfacePrepared(cameraCaptureSession, surface);
                break;
        }
    }

    /**
     * Builds a selector 19 task that submits the request through the session controller and
     * completes the completer.
     */
    public TaskRunnable(CameraSessionController cameraSessionController, CameraCaptureRequest cameraCaptureRequest, CallbackToFutureAdapter.Completer callbackCompleter) {
        this.taskType = 19;
        Map map = Collections.EMPTY_MAP;
        this.arg1 = cameraSessionController;
        this.arg2 = cameraCaptureRequest;
        this.arg3 = callbackCompleter;
    }

    /**
     * Builds a selector 22 task, the same capture submission routed through the retry controller.
     */
    public TaskRunnable(CameraRetryController cameraRetryController, CameraCaptureRequest cameraCaptureRequest, CallbackToFutureAdapter.Completer callbackCompleter) {
        this.taskType = 22;
        Map map = Collections.EMPTY_MAP;
        this.arg1 = cameraRetryController;
        this.arg2 = cameraCaptureRequest;
        this.arg3 = callbackCompleter;
    }
}

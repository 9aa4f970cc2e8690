/*
 * Runs one of many small deferred actions, chosen by the integer kind and applied to a receiver
 * and an argument stored as plain Object. Each branch casts both objects to the types that kind
 * expects, so whoever builds the dispatcher must pair the kind with matching objects, or run()
 * throws ClassCastException. Kinds 0, 1 and 3 share one capture pattern: check the thread, stop if
 * the holder is finalized, require the result future to be done, mark the holder complete, then
 * hand the payload to the session's executor. Other kinds remove listeners, complete futures from
 * stored values, release preview surfaces, finish the capture activity or cancel a download. Any
 * kind above 28 falls to the download-cancelling default.
 */
package app.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ImageWriter;
import android.net.Uri;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;

import camerabase.ChatController;
import camerabase.CameraInfoItem;
import app.media.DeferrableSurface;
import camerabase.DialogDismissListener;
import camerabase.FutureHolder;
import camerabase.ObserverWrapper;
import preview.Releasable;
import app.media.ResultCallback;
import camerabase.TouchListener;
import camerabase.ValueHolder;

import cameracore.ConfigRegistry;
import cameracore.ImageProxy;
import cameracore.SurfaceRequest;
import cameracore.SwitchCallback;

import app.chat.AppUpdateManager;
import app.chat.ChatActionRunnable;
import app.chat.ChatStateCallback;
import app.chat.ChatUtils;
import app.chat.EventStreamClient;
import app.chat.FileDownloadDialog;
import app.chat.FirstDrawListener;
import app.chat.FriendAddView;
import app.chat.SavedAccountStore;

import cn.cyvenor.qingchat.ChatCaptureActivity;

import failure.CaptureFailure;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import handlers.EventHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import livedata.LiveDataHolder;

import maps.MapNode;
import maps.SafeMap;

import org.json.JSONArray;

import preview.PreviewHost;
import preview.SurfaceHolder;

import registration.Registration;

import selection.ItemSelection;

import store.ContactStore;

import util.Logger;

import widget.TabButton;

public final class CaptureDispatcher implements Runnable {

    /**
     * Selects the branch of run(); 0 to 28 have their own cases and every other value reaches the
     * default branch.
     */
    public final int kind;

    /**
     * The object the action works on; its real type depends on kind.
     */
    public final Object receiver;

    /**
     * Second input of the action, such as an image, failure, callback or future; cast per kind
     * like receiver.
     */
    public final Object argument;

    /**
     * Takes receiver and argument first and kind last, which differs from the field order.
     */
    public CaptureDispatcher(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CaptureRequest captureRequest = (CaptureRequest) this.receiver;
                ImageProxy imageProxy = (ImageProxy) this.argument;
                HolderState holder = captureRequest.callback;
                ConfigRegistry.checkThread();
                // A finalized holder takes no more results, so the image proxy is closed here
                // because no later step receives it.
                if (holder.finalized) {
                    imageProxy.close();
                    return;
                }
                // Throws unless the holder's result future has already completed.
                Logger.checkState("onImageCaptured() must be called before onFinalResult()", holder.result.future.isDone());
                holder.complete();
                // Ownership of the image passes to the SettingsSync task, mode 1, run on the
                // session executor.
                holder.session.executor.execute(new SettingsSync(holder.session, imageProxy, 1));
                return;
            case 1:
                CaptureRequest captureRequest2 = (CaptureRequest) this.receiver;
                CaptureFailure captureFailure = (CaptureFailure) this.argument;
                HolderState holder2 = captureRequest2.callback;
                ConfigRegistry.checkThread();
                if (!holder2.finalized) {
                    Logger.checkState("onImageCaptured() must be called before onFinalResult()", holder2.result.future.isDone());
                    holder2.complete();
                    // The failure is dispatched again as kind 5 on the session executor, which
                    // hides the preview in the capture activity.
                    holder2.session.executor.execute(new CaptureDispatcher(holder2.session, captureFailure, 5));
                    return;
                }
                return;
            case 2:
                CaptureRequest captureRequest3 = (CaptureRequest) this.receiver;
                Bitmap bitmap = (Bitmap) this.argument;
                HolderState holder3 = captureRequest3.callback;
                ConfigRegistry.checkThread();
                // Unlike kinds 0, 1 and 3, the bitmap branch neither checks the result future nor
                // calls complete(), so the holder stays open after it.
                if (!holder3.finalized) {
                    CaptureSession session = holder3.session;
                    session.executor.execute(new SettingsSync(session, bitmap, 2));
                    return;
                }
                return;
            case 3:
                CaptureRequest captureRequest4 = (CaptureRequest) this.receiver;
                SwitchCallback switchCallback = (SwitchCallback) this.argument;
                HolderState holder4 = captureRequest4.callback;
                ConfigRegistry.checkThread();
                if (!holder4.finalized) {
                    Logger.checkState("onImageCaptured() must be called before onFinalResult()", holder4.result.future.isDone());
                    holder4.complete();
                    // The thread is checked again right before the hand-off, after complete() has
                    // run.
                    ConfigRegistry.checkThread();
                    holder4.session.executor.execute(new SettingsSync(holder4.session, switchCallback, 0));
                    return;
                }
                return;
            // Kind 4 drops the given holder from the runnable's entries collection.
            case 4:
                ((ProfileRunnable) this.receiver).entries.remove((HolderState) this.argument);
                return;
            case 5:
                CaptureSession session2 = (CaptureSession) this.receiver;
                CaptureFailure captureFailure2 = (CaptureFailure) this.argument;
                SavedAccountStore accountStore = session2.accountStore;
                // Both checks throw NullPointerException on a null store or failure; the failure
                // is not used beyond this check.
                Objects.requireNonNull(accountStore);
                Objects.requireNonNull(captureFailure2);
                ChatCaptureActivity chatCaptureActivity = (ChatCaptureActivity) accountStore.host;
                chatCaptureActivity.showPreview(false);
                return;
            case 6:
                androidx.activity.ComponentActivity activityHost = (androidx.activity.ComponentActivity) this.receiver;
                androidx.activity.OnBackPressedDispatcher activityCallback = (androidx.activity.OnBackPressedDispatcher) this.argument;
                // Registers an observer built from the back-press dispatcher and the activity on
                // the activity's lifecycle.
                activityHost.getLifecycle().addObserver(new androidx.activity.g_2(activityCallback, activityHost));
                return;
            case 7:
                ItemSelection selection = (ItemSelection) this.receiver;
                Registration registration = (Registration) this.argument;
                HashSet hashSet = new HashSet();
                if (selection != null) {
                    hashSet.addAll(selection.items);
                }
                ((EventHandler) registration.handler).getClass();
                return;
            case 8:
                ((TouchListener) this.receiver).getInfo().getState().removeObserver((androidx.lifecycle.Observer) this.argument);
                return;
            case 9:
                ((CameraInfoItem) this.receiver).getListeners().removeListener((DialogDismissListener) this.argument);
                return;
            case 10:
                ChatController chatController = (ChatController) this.receiver;
                TouchListener touchListener = (TouchListener) this.argument;
                // Removal and the empty check happen under one lock, so a listener added
                // concurrently cannot slip in between them.
                synchronized (chatController.lock) {
                    chatController.listeners.remove(touchListener);
                    if (chatController.listeners.isEmpty()) {
                        // getClass() throws NullPointerException if owner is already null, before
                        // set(null) is reached.
                        chatController.owner.getClass();
                        // When the last listener leaves, the owner is cleared to null, then the
                        // field and pending are dropped.
                        chatController.owner.set(null);
                        chatController.owner = null;
                        chatController.pending = null;
                    }
                }
                return;
            case 11:
                FutureHolder futureHolder = (FutureHolder) this.receiver;
                ResultCallback resultCallback = (ResultCallback) this.argument;
                try {
                    // keeps the handlers below valid for the checked exceptions of the completed future
                    if (false) {
                        throw (ExecutionException) null;
                    }
                    if (false) {
                        throw (InterruptedException) null;
                    }
                    // Hands the future's stored value straight to onSuccess; an ExecutionException
                    // or InterruptedException goes to onError instead.
                    resultCallback.onSuccess(futureHolder.future.value);
                    return;
                } catch (ExecutionException | InterruptedException e) {
                    resultCallback.onError(e);
                    return;
                }
            case 12:
                DeferrableSurface deferrableSurface = (DeferrableSurface) this.receiver;
                String str = (String) this.argument;
                try {
                    // Blocks until the surface's termination future completes; only a normal
                    // completion decrements the active count and logs it.
                    deferrableSurface.terminationFuture.get();
                    deferrableSurface.logCounts(DeferrableSurface.activeCount.decrementAndGet(), DeferrableSurface.idCounter.get(), "Surface terminated");
                    return;
                } catch (Exception e) {
                    // The argument string holds a stack trace, which is logged with the surface
                    // before failing.
                    Logger.warn("DeferrableSurface", "Unexpected surface termination for " + deferrableSurface + "\nStack Trace:\n" + str);
                    // closed and useCount are read under the surface's lock so the message shows a
                    // consistent pair.
                    synchronized (deferrableSurface.lock) {
                        throw new IllegalArgumentException(String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", new Object[]{deferrableSurface, deferrableSurface.closed, Integer.valueOf(deferrableSurface.useCount)}), e);
                    }
                }
            case 13:
                // The entry's key is the callback; it receives the data held by the ValueHolder
                // argument.
                Map.Entry entry = (Map.Entry) this.receiver;
                ValueHolder observable = (ValueHolder) this.argument;
                ((ResultCallback) entry.getKey()).onSuccess(observable.data);
                return;
            case 14:
                ContactStore contactStore = (ContactStore) this.receiver;
                ResultCallback resultCallback2 = (ResultCallback) this.argument;
                // Reads the current LiveData value; a null value means none has been set, and the
                // callback is then never called.
                ValueHolder observable2 = (ValueHolder) ((androidx.lifecycle.MutableLiveData) contactStore.liveData).getValue();
                if (observable2 != null) {
                    resultCallback2.onSuccess(observable2.data);
                    return;
                }
                return;
            case 15:
                ContactStore contactStore2 = (ContactStore) this.receiver;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.argument;
                ValueHolder observable3 = (ValueHolder) ((androidx.lifecycle.MutableLiveData) contactStore2.liveData).getValue();
                // Unlike kind 14, a missing value completes the future with an
                // IllegalStateException instead of being ignored.
                if (observable3 == null) {
                    completer.setException(new IllegalStateException("Observable has not yet been initialized with a value."));
                    return;
                } else {
                    completer.set(observable3.data);
                    return;
                }
            case 16:
                MembershipCallback membershipCallback = (MembershipCallback) this.receiver;
                // Forwards the surface request to the registry's request handler, cast to
                // PreviewHost.
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.argument;
                ((PreviewHost) membershipCallback.registry).requestHandler.onRequest(surfaceRequest);
                return;
            case 17:
                SurfaceHolder surfaceHolder = (SurfaceHolder) this.receiver;
                SurfaceRequest surfaceRequest2 = (SurfaceRequest) this.argument;
                SurfaceRequest surfaceRequest3 = surfaceHolder.request;
                // The stored request and surface are cleared only when the stored request is this
                // same instance; a newer request stays in place.
                if (!(surfaceRequest3 == null || surfaceRequest3 != surfaceRequest2)) {
                    surfaceHolder.request = null;
                    surfaceHolder.surface = null;
                }
                // The releasable is released and dropped whether or not the request matched.
                Releasable releasable = surfaceHolder.releasable;
                if (releasable != null) {
                    releasable.release();
                    surfaceHolder.releasable = null;
                }
                return;
            case 18:
                LiveDataHolder liveDataHolder = (LiveDataHolder) this.receiver;
                androidx.lifecycle.LiveData source = (androidx.lifecycle.LiveData) this.argument;
                // A new click action and observer wrapper are created on every run.
                ClickAction2 clickAction = new ClickAction2(5, liveDataHolder);
                ObserverWrapper observerWrapper = new ObserverWrapper(1, clickAction);
                // A null source throws before the observers map is touched.
                if (source == null) {
                    throw new NullPointerException("source cannot be null");
                }
                androidx.lifecycle.v_2 sourceEntry = new androidx.lifecycle.v_2(source, observerWrapper);
                SafeMap observers = liveDataHolder.observers;
                // Looks the source up; when it is absent, a new node is linked in instead.
                MapNode existingNode = observers.get(source);
                Object existing = null;
                if (existingNode != null) {
                    existing = existingNode.value;
                } else {
                    MapNode newNode = new MapNode(source, sourceEntry);
                    // Size grows before linking; an empty list makes the new node both start and
                    // end, otherwise it is appended after the old end.
                    observers.size++;
                    MapNode lastNode = observers.end;
                    if (lastNode == null) {
                        observers.start = newNode;
                        observers.end = newNode;
                    } else {
                        lastNode.next = newNode;
                        newNode.previous = lastNode;
                        observers.end = newNode;
                    }
                }
                androidx.lifecycle.v_2 previousEntry = (androidx.lifecycle.v_2) existing;
                // A source already present with a different observer throws instead of being
                // replaced.
                if (previousEntry != null && previousEntry.b != observerWrapper) {
                    throw new IllegalArgumentException("This source was already added with the different observer");
                }
                // The source is observed forever only when it was newly added and the holder has
                // at least one active observer.
                if (previousEntry == null && liveDataHolder.activeCount > 0) {
                    source.observeForever(sourceEntry);
                }
                return;
            case 19:
                TaskDispatcher refreshRunnable = (TaskDispatcher) this.receiver;
                CountDownLatch countDownLatch = (CountDownLatch) this.argument;
                try {
                    refreshRunnable.run();
                    return;
                } finally {
                    countDownLatch.countDown();
                }
            case 20:
                CallbackToFutureAdapter.Completer completer2 = (CallbackToFutureAdapter.Completer) this.receiver;
                Future cancellableTask = (Future) this.argument;
                // The completer gets null first, then the task is cancelled with interruption
                // allowed.
                completer2.set(null);
                cancellableTask.cancel(true);
                return;
            // Passes the released image writer to the tab button.
            case 21:
                ((TabButton) this.receiver).onImageReleased((ImageWriter) this.argument);
                return;
            case 22:
                FriendAddView friendAddView = (FriendAddView) this.receiver;
                ChatActionRunnable chatActionRunnable = (ChatActionRunnable) this.argument;
                // The chat action runs only while the view reports that a search is allowed.
                if (friendAddView.canSearch()) {
                    chatActionRunnable.run();
                    return;
                }
                return;
            case 23:
                AppUpdateManager appUpdateManager = (AppUpdateManager) this.receiver;
                Exception exc = (Exception) this.argument;
                // The dialog is dismissed before the message is shown.
                appUpdateManager.dismissDialog();
                // IOException and IllegalArgumentException show their own message; any other
                // exception shows the fixed fallback text.
                appUpdateManager.showMessage("更新未完成", (exc instanceof IOException) || (exc instanceof IllegalArgumentException) ? exc.getMessage() : "无法校验更新，请稍后重试。");
                return;
            case 24:
                ChatCaptureActivity chatCaptureActivity2 = (ChatCaptureActivity) this.receiver;
                Uri uri = (Uri) this.argument;
                // saved is set before the result is returned; -1 is Activity.RESULT_OK and flag 1
                // grants read permission on the URI.
                chatCaptureActivity2.saved = true;
                chatCaptureActivity2.setResult(-1, new Intent().setData(uri).addFlags(1));
                chatCaptureActivity2.finish();
                return;
            case 25:
                ChatCaptureActivity chatCaptureActivity3 = (ChatCaptureActivity) this.receiver;
                ListenableFuture pendingResult = (ListenableFuture) this.argument;
                try {
                    // A finishing activity ignores the provider; otherwise get() waits for it and
                    // the camera is bound.
                    if (!chatCaptureActivity3.isFinishing()) {
                        chatCaptureActivity3.cameraProvider = (androidx.camera.lifecycle.g_2) pendingResult.get();
                        chatCaptureActivity3.bindCamera(false);
                    }
                } catch (Exception e) {
                    ChatUtils.showToast(chatCaptureActivity3, "相机启动失败，请重试");
                    chatCaptureActivity3.finish();
                }
                return;
            case 26:
                JSONArray jSONArray = (JSONArray) this.receiver;
                ChatStateCallback chatStateCallback = (ChatStateCallback) this.argument;
                // The mutations, when there are any, are applied at once; every change then
                // goes to onChanged as well.
                if (jSONArray != null) {
                    chatStateCallback.onDataReceived(jSONArray);
                }
                // onChanged runs even when the array is null.
                chatStateCallback.onChanged();
                return;
            case 27:
                EventStreamClient eventStreamClient = (EventStreamClient) this.receiver;
                Runnable runnable = (Runnable) this.argument;
                // The action is dropped once the stream client is closed.
                if (!eventStreamClient.closed) {
                    runnable.run();
                }
                return;
            case 28:
                FirstDrawListener firstDrawListener = (FirstDrawListener) this.receiver;
                View view = (View) this.argument;
                // getClass() throws NullPointerException on a null listener before the view is
                // touched.
                firstDrawListener.getClass();
                // A ViewTreeObserver that is no longer alive throws IllegalStateException on use,
                // so removal is skipped for it.
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnDrawListener(firstDrawListener);
                }
                return;
            default:
                FileDownloadDialog fileDownloadDialog = (FileDownloadDialog) this.receiver;
                HttpURLConnection httpURLConnection = (HttpURLConnection) this.argument;
                // The cancelled flag is set before the connection is disconnected.
                fileDownloadDialog.cancelled = true;
                httpURLConnection.disconnect();
                return;
        }
    }
}

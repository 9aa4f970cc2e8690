/*
 * Runs one deferred action, chosen by an integer code, on a target whose type that code dictates;
 * a target of the wrong type fails with a ClassCastException when the task runs. Most codes make a
 * single call such as dismiss, close, cancel or release. A few carry real logic: code 0 marks a
 * capture tracker started, code 3 releases lifecycle cameras, code 15 downloads a file into a
 * per-user cache and hands the result to the UI thread, and code 20 empties an encrypted cache
 * under its write lock. Code 0 is the task CaptureObserver posts when a capture session closes.
 */
package app.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.j_2;
import androidx.activity.ComponentActivity;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.a_2;
import androidx.camera.lifecycle.d_2;
import androidx.camera.lifecycle.LifecycleCameraRepository;

import preview.Releasable;

import app.chat.AcademyJsBridge;
import app.chat.ApiClient;
import app.chat.AssetBonusBanner;
import app.chat.CameraSwitchListener;
import app.chat.ChatArchivePanel;
import app.chat.ChatCallback;
import app.chat.ChatHomeView;
import app.chat.ComposingIndicator;
import app.chat.DateFilterMenuListener;
import app.chat.EncryptedFileCache;
import app.chat.FileDownloadDialog;
import app.chat.FlagSupplier;
import app.chat.FriendRequestsPanel;
import app.chat.GameRecordsView;
import app.chat.MomentsView;
import app.chat.PhoneBindDialog;
import app.chat.RtcPeerObserver;
import app.chat.SettlementDialog;
import app.chat.TaggedClickListener;
import app.chat.ToggleState;
import app.chat.UiTask;
import app.chat.WebRtcCallSession;
import app.chat.widget.MomentsAdapter;

import cn.cyvenor.qingchat.NativeChatActivity;

import app.state.CaptureSessionRef;
import app.state.ScrollPresenter;
import app.state.SheetPresenter;

import app.camera.ThreadGuard;

import app.result.PendingResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runnable that performs one of several deferred actions on its target, selected by a code.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Codes 0 to 28 have explicit cases, and every other value, negative ones included, takes the
     * default branch, which expects a ToggleState.
     */
    public final int code;
    public final Object target;

    public TaskDispatcher(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                // The target is a CaptureObserver whose ref holds a CaptureSessionRef, and a null
                // state makes the task a no-op.
                HolderState holderState = (HolderState) ((CaptureSessionRef) ((CaptureObserver) this.target).ref).state;
                if (holderState != null) {
                    CaptureTracker holder = holderState.callback;
                    ThreadGuard.verify();
                    // The started flag is set at most once and never after completion, so repeated
                    // runs have no further effect.
                    if (!holder.completed && !holder.started) {
                        holder.started = true;
                    }
                }
                break;
            case 1:
                ((ComponentActivity) this.target).onBackPressed();
                break;
            case 2:
                j_2 runnableHolder = (j_2) this.target;
                Runnable runnable = runnableHolder.b;
                // The stored runnable runs at most once and is cleared only after it returns, so
                // if it throws, it stays set.
                if (runnable != null) {
                    runnable.run();
                    runnableHolder.b = null;
                    break;
                }
                break;
            case 3:
                d_2 provider = (d_2) this.target;
                provider.e();
                LifecycleCameraRepository repository = provider.d;
                Set set = provider.h;
                synchronized (repository.a) {
                    // A null set means every camera the repository holds; otherwise only the
                    // provider's own keys are processed.
                    if (set == null) {
                        set = repository.b.keySet();
                    }
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        a_2 key = (a_2) it.next();
                        // Keys that the repository no longer maps are skipped instead of failing
                        // the lookup.
                        if (repository.b.containsKey(key)) {
                            repository.j((LifecycleCamera) repository.b.get(key));
                        }
                    }
                }
                break;
            case 4:
                ScrollPresenter scrollPresenter = (ScrollPresenter) this.target;
                // Scrolls only in view states 4 or 5 and does nothing in any other state.
                if (scrollPresenter.view.state == 4 || scrollPresenter.view.state == 5) {
                    scrollPresenter.view.scrollToBottom(false);
                    break;
                }
                break;
            case 5:
                SheetPresenter sheetPresenter = (SheetPresenter) this.target;
                if (sheetPresenter.owner.state == 10) {
                    sheetPresenter.owner.collapse();
                    break;
                }
                break;
            case 6:
                ((Future) this.target).cancel(true);
                break;
            case 7:
                ((PendingResource) this.target).close();
                break;
            case 8:
                ((Releasable) this.target).release();
                break;
            case 9:
                ((AcademyJsBridge) this.target).activity.finish();
                break;
            case 10:
                ((HttpURLConnection) this.target).disconnect();
                break;
            case 11:
                ((Dialog) this.target).dismiss();
                break;
            case 12:
                ((ChatArchivePanel) this.target).loadPage(false);
                break;
            case 13:
                ((ApiClient) this.target).close();
                break;
            case 14:
                ((ComposingIndicator) this.target).tick();
                break;
            case 15:
                FileDownloadDialog fileDownloadDialog = (FileDownloadDialog) this.target;
                HttpURLConnection httpURLConnection = null;
                Future<?> future = null;
                File file = null;
                try {
                    // Cache layout is cacheDir/documents/<sha256 of token and url>/<sanitized file
                    // name>, so each token and URL pair gets its own entry directory.
                    File documentsDir = new File(fileDownloadDialog.activity.getCacheDir(), "documents");
                    documentsDir.mkdirs();
                    FileDownloadDialog.trimCache(documentsDir);
                    File entryDir = new File(documentsDir, FileDownloadDialog.sha256Hex(fileDownloadDialog.token, fileDownloadDialog.fileUrl));
                    entryDir.mkdirs();
                    File cachedFile = new File(entryDir, FileDownloadDialog.sanitizeFileName(fileDownloadDialog.fileName));
                    // Reuse a cached copy that is non-empty, within the size limit and younger than a day
                    if (!cachedFile.isFile() || cachedFile.length() <= 0 || cachedFile.length() > 210L * 1024 * 1024 || System.currentTimeMillis() - cachedFile.lastModified() >= 86400000L) {
                        // Reached for a missing, empty, stale or oversized copy; for example, a
                        // file of 220,200,961 bytes (one byte over 210 × 1024 × 1024) or one
                        // modified 86,400,000 ms (24 h) ago is downloaded again.
                        httpURLConnection = ApiClient.openConnection3(fileDownloadDialog.fileUrl);
                        fileDownloadDialog.connection = httpURLConnection;
                        // Redirects are not followed, so any 3xx response is not 200 and ends with
                        // the generic failure message.
                        httpURLConnection.setInstanceFollowRedirects(false);
                        httpURLConnection.setRequestProperty("Cookie", fileDownloadDialog.token);
                        // Requesting the identity encoding keeps the body uncompressed, so the
                        // Content-Length compared against the limit is the number of bytes that
                        // get written.
                        httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                        // Watchdog that runs CaptureDispatcher code 29 with this connection after
                        // 120 s unless the finally block cancels it first.
                        future = fileDownloadDialog.scheduler.schedule(new CaptureDispatcher(fileDownloadDialog, httpURLConnection, 29), 120L, TimeUnit.SECONDS);
                        int responseCode = httpURLConnection.getResponseCode();
                        // Authorization failures get their own message, and every other non-200
                        // status gets a generic one.
                        if (responseCode == 401 || responseCode == 403) {
                            throw new IOException("登录失效或没有文件访问权限");
                        }
                        if (responseCode != 200) {
                            throw new IOException("文件下载失败，请重试");
                        }
                        // The value is -1 when the server sends no length, so an unknown length
                        // passes this check and -1 is what copyWithProgress receives.
                        long contentLengthLong = httpURLConnection.getContentLengthLong();
                        if (contentLengthLong > 210L * 1024 * 1024) {
                            throw new IOException("文件较大，请使用保存文件功能");
                        }
                        // The partial file lives in the same entry directory, so renameTo only
                        // moves it within one directory.
                        file = File.createTempFile("download-", ".part", entryDir);
                        InputStream inputStream = httpURLConnection.getInputStream();
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                FileDownloadDialog.copyWithProgress(inputStream, fileOutputStream, contentLengthLong, new FlagSupplier(2, fileDownloadDialog), new ActionCallback(7, fileDownloadDialog));
                            } catch (Throwable th) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th3) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable th4) {
                                    th3.addSuppressed(th4);
                                }
                            }
                            throw th3;
                        }
                        inputStream.close();
                        // Checked after the copy completes, so a cancelled or no-longer-showable
                        // dialog discards even a fully written file, which the finally block then
                        // deletes.
                        if (!fileDownloadDialog.canShow() || fileDownloadDialog.cancelled) {
                            throw new IOException("文件下载已取消或超时");
                        }
                        // If the rename fails, file stays non-null and the temporary file is
                        // deleted in finally.
                        if (!file.renameTo(cachedFile)) {
                            throw new IOException("文件缓存保存失败，请重试");
                        }
                        // The temporary file now is the cached file and must not be deleted
                        file = null;
                    }
                    // Runs for both a cache hit and a fresh download, delivering the cached file
                    // to the UI with code 1.
                    fileDownloadDialog.activity.runOnUiThread(new UiTask(fileDownloadDialog, cachedFile, 1));
                } catch (Exception e2) {
                    // Message precedence: cancellation first, then the IOException's own text,
                    // then a generic message for any other Exception; Errors are not caught and
                    // propagate after finally.
                    fileDownloadDialog.activity.runOnUiThread(new UiTask(fileDownloadDialog, fileDownloadDialog.cancelled ? "下载超时，请检查网络后重试" : e2 instanceof IOException ? e2.getMessage() : "文件打开失败，请重试或保存文件", 0));
                } finally {
                    // Cancelling with false lets a watchdog that has already started finish
                    // without being interrupted.
                    if (future != null) {
                        future.cancel(false);
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    // The shared field is cleared only while it still refers to this connection,
                    // so a connection stored there since is left alone.
                    if (fileDownloadDialog.connection == httpURLConnection) {
                        fileDownloadDialog.connection = null;
                    }
                    if (file != null) {
                        file.delete();
                    }
                    // Reset on every path, including errors and cache hits.
                    fileDownloadDialog.preparing = false;
                }
                return;
            case 16:
                ((AlertDialog) this.target).dismiss();
                return;
            case 17:
                SettlementDialog settlementDialog = (SettlementDialog) this.target;
                PopupMenu popupMenu = new PopupMenu(settlementDialog.context.activity, settlementDialog.rangeText);
                // substring(5) drops the first five characters of the date's string form, so an
                // ISO yyyy-MM-dd date is shown as MM-dd; the four labels are added in this order.
                String[] strArr = {"昨日（" + settlementDialog.initialDate.toString().substring(5) + "）", "最近7天", "最近30天", "自定义日期"};
                for (int i2 = 0; i2 < 4; i2++) {
                    popupMenu.getMenu().add(strArr[i2]);
                }
                popupMenu.setOnMenuItemClickListener(new DateFilterMenuListener(settlementDialog));
                popupMenu.show();
                return;
            case 18:
                ((ChatHomeView) this.target).startPolling();
                return;
            case 19:
                MomentsAdapter momentsAdapter = (MomentsAdapter) this.target;
                MomentsView momentsView = (MomentsView) momentsAdapter.owner;
                momentsView.loadMoments(!momentsView.hasMore);
                return;
            case 20:
                EncryptedFileCache encryptedFileCache = (EncryptedFileCache) this.target;
                ReentrantReadWriteLock rwLock = encryptedFileCache.rwLock;
                // The write lock keeps holders of the read lock out while entries are deleted, and
                // listFiles returns null when the directory is missing or cannot be read.
                rwLock.writeLock().lock();
                try {
                    File[] listFiles = encryptedFileCache.dir.listFiles();
                    if (listFiles != null) {
                        for (File cachedEntry : listFiles) {
                            cachedEntry.delete();
                        }
                        break;
                    }
                    break;
                } finally {
                    rwLock.writeLock().unlock();
                }
            case 21:
                NativeChatActivity nativeChatActivity = ((ChatCallback) this.target).activity;
                // Cleared first so the reload sees refreshScheduled as false.
                nativeChatActivity.refreshScheduled = false;
                nativeChatActivity.reloadRunnable.run();
                return;
            case 22:
                // Any exception from release is swallowed, so releasing an already released player
                // does not escape the task.
                try {
                    ((MediaPlayer) this.target).release();
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 23:
                ((RtcPeerObserver) this.target).host.deliverLocalDescription();
                return;
            case 24:
                WebRtcCallSession webRtcCallSession = ((CameraSwitchListener) this.target).owner;
                // The toast appears only while the call session is still open.
                if (!webRtcCallSession.closed) {
                    Toast.makeText(webRtcCallSession.localView.getContext(), "无法切换摄像头", 0).show();
                    return;
                }
                return;
            case 25:
                FriendRequestsPanel friendRequestsPanel = (FriendRequestsPanel) this.target;
                // With a dismiss callback set, the panel closes and runs it instead of offering
                // the add-friend dialog.
                if (friendRequestsPanel.dismissCallback != null) {
                    friendRequestsPanel.close();
                    friendRequestsPanel.dismissCallback.run();
                    return;
                }
                Activity activity = friendRequestsPanel.activity;
                // The input dialog is built only while the panel is active; the field is
                // single-line and limited to 100 characters.
                if (friendRequestsPanel.isActive()) {
                    EditText editText = new EditText(activity);
                    editText.setHint("昵称、期聊号或用户ID");
                    editText.setSingleLine(true);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    AlertDialog create = new AlertDialog.Builder(activity).setTitle("添加好友").setView(editText).setNegativeButton("取消", null).setPositiveButton("搜索", null).create();
                    friendRequestsPanel.showDialog(create);
                    // The listener is attached to the button directly instead of through the
                    // builder, which requires getButton to return the button and so relies on
                    // showDialog having shown the dialog.
                    create.getButton(-1).setOnClickListener(new TaggedClickListener(friendRequestsPanel, editText, 0));
                    return;
                }
                return;
            case 26:
                ((PhoneBindDialog) this.target).dismiss();
                return;
            case 27:
                GameRecordsView gameRecordsView = (GameRecordsView) this.target;
                int i3 = gameRecordsView.page;
                // Goes back one page but never below zero: page 3 becomes 2 and the current tab is
                // redrawn, while page 0 does nothing.
                if (i3 > 0) {
                    gameRecordsView.page = i3 - 1;
                    gameRecordsView.setTab(gameRecordsView.tab);
                    return;
                }
                return;
            case 28:
                ((AssetBonusBanner) this.target).performClick();
                return;
            default:
                ToggleState toggleState = (ToggleState) this.target;
                toggleState.owner.clearPendingRefresh(toggleState, true);
                return;
        }
    }
}

/*
 * Runs one of many small deferred actions, picked by the int kind, each casting payload to the
 * type that action needs. Most branches stop, close, release or complete one camera, audio,
 * recorder or scanner object. A kind paired with the wrong payload type throws ClassCastException.
 * Any kind without its own case falls to the default branch, which treats payload as a
 * RecorderTask and disposes it.
 */
package app.chat;

import android.hardware.camera2.CameraDevice;

import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk;

import com.journeyapps.barcodescanner.BarcodeView;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashSet;

/** 按 kind 分派的延迟任务 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object payload;
    public DeferredTask(int kind, Object payload) { this.kind = kind; this.payload = payload; }

    @Override public void run() {
        switch (kind) {
            case 21: {
            app.audio.AudioTask source = (app.audio.AudioTask) payload;
            // Only ordinals 1 and 2 act; any other state falls through and does nothing.
            switch (ChatUtils.ordinal(source.state)) {
                case 1:
                    // The state is changed before stopRecording is called.
                    source.setState(1);
                    source.stopRecording();
                    break;
                case 2:
                    util.Logger.debug("AudioSource", "AudioSource is released. Calling stop() is a no-op.");
                    break;
            }
            break; }
            case 18: ((app.recorder.CameraReleaser) payload).release(); break;
            case 23: {
            app.audio.AudioTask source = ((app.recorder.AudioHolder) payload).audio;
            // The stop flag is set whatever the state, but finishStop runs only when state is 2.
            source.stopRequested = true;
            if (source.state == 2) {
                source.finishStop();
            }
            break; }
            case 5: {
            app.support.CameraRetryController controller = (app.support.CameraRetryController) payload;
            // cancelled is set before schedule, so schedule already sees the cancelled flag.
            controller.cancelled = true;
            controller.schedule();
            break; }
            case 10: {
            app.camera.RetryState retry = (app.camera.RetryState) payload;
            // A stopped retry does nothing; otherwise the check requires camera state 8 or 7
            // before preview is started or stopped.
            if (retry.stopped) {
                break;
            }
            util.Logger.check(null,
                    retry.controller.camera.state == 8
                            || retry.controller.camera.state == 7);
            if (retry.controller.isActive()) {
                retry.controller.camera.startPreview(true);
            } else {
                retry.controller.camera.stopPreview(true);
            }
            break; }
            case 3: {
            AbstractMap runCompleter =
                    (app.session.StateMap) ((app.contacts.ContactStore) payload).map;
            // A null map is skipped; otherwise every value in it is released.
            if (null != runCompleter) {
                for (app.session.CameraStateKey queue : (Collection<app.session.CameraStateKey>) runCompleter.values()) {
                    queue.release();
                }
            }
            break; }
            case 9: ((CameraDevice) payload).close(); break;
            case 14: {
            for (app.camera.PendingCallback callback : (LinkedHashSet<app.camera.PendingCallback>) payload) {
                // Each callback is passed itself as the argument.
                callback.notifyReady(callback);
            }
            break; }
            case 11:
                ((app.camera.StreamHolder) payload).stream.close();
                break;
            case 20: {
            app.control.CompleterOwner preview = (app.control.CompleterOwner) payload;
            app.future.ResultCompleter completer = preview.completer;
            // The reference is cleared after completing, so running this task again does not
            // complete the same completer twice.
            if (completer != null) {
                completer.complete(null);
                preview.completer = null;
            }
            break; }
            case 17: { // 未取消时重试视频配置
            app.retry.SetupAttempt setup =
                    (app.retry.SetupAttempt) ((app.device.RecorderBuilder) payload).setup;
            // A cancelled setup logs nothing and schedules no retry.
            if (setup.cancelled) {
                break;
            }
            util.Logger.warn("Recorder",
                    "Retry setupVideo #" + setup.attempts);
            cameracore.SurfaceRequest request = (cameracore.SurfaceRequest) setup.request;
            app.media.MediaInfo info = (app.media.MediaInfo) setup.info;
            app.recorder.CameraSource source = (app.recorder.CameraSource) setup.source;
            // The retry listener runs on the source's executor once pendingSetup completes.
            source.pendingSetup().addListener(
                    new app.recorder.SetupRetry(setup, request, info, 0), source.executor);
            break; }
            case 6:
                {
            AbstractMap liveCallQueue = (app.session.StateMap) ((app.capture.CaptureStore) payload).map;
            // Same release-all pattern as kind 3, applied to the capture store's map.
            if (null != liveCallQueue) {
                for (app.session.CameraStateKey detectionCallable : (Collection<app.session.CameraStateKey>) liveCallQueue.values()) {
                    detectionCallable.release();
                }
            }
            break; }
            case 15: {
            ((app.device.AccessHolder) payload).callback.onCameraAccessPrioritiesChanged();
            break; }
            case 19: {
            app.future.ResultCompleter presentationState =
                    (app.future.ResultCompleter) ((app.session.CompleterHolder) payload).completer;
            // There is no null check here, unlike kind 20.
            presentationState.complete(null);
            break; }
            case 24: {
                ((app.preview.FlashTask) payload).release();
                break;
            }
            case 0:
                ((VoiceRecorder) payload).updateTimer();
                break;
            case 22: { // 无操作
            break; }
            case 16: { // 来源在超时前未停止推流
            app.encoder.SourceTimeout timeout = (app.encoder.SourceTimeout) payload;
            util.Logger.warn("Recorder", "The source didn't become non-streaming before timeout. Waited 1000ms");
            // The encoder is stopped only on devices where that quirk is registered.
            if (app.quirk.QuirkRegistry.deviceQuirks.get(DeactivateEncoderSurfaceBeforeStopEncoderQuirk.class) != null) {
                app.recorder.CameraSource.stopEncoder(timeout);
            }
            break; }
            case 4: break; // 无操作
            case 2: {
            app.session.CameraSessionController current = (app.session.CameraSessionController) payload;
            // closing is set before finish is called.
            current.closing = true;
            current.finish();
            break; }
            case 1: ((app.session.SurfaceProvider) payload).close(); break;
            case 12: ((app.camera.ScreenFlashController) payload).clear(); break;
            case 7:
            app.scanner.TorchController.disable((BarcodeView) ((app.capture.CaptureHolder) payload).view); break;
            case 13: { // 在锁内一次性提交并清空待处理项
            app.camera.BatchTask presentationState = (app.camera.BatchTask) payload;
            // The lock is held across flush and clear; the finally block empties pending even when
            // flush throws.
            synchronized (presentationState.lock) {
                if (!presentationState.pending.isEmpty()) {
                    try {
                        presentationState.flush(
                                presentationState.pending);
                    } finally {
                        presentationState.pending.clear();
                    }
                }
            }
            break; }
            case 8: {
            app.barcode.ToggleState toggleState = ((app.barcode.ToggleHolder) payload).state;
            // enabled is cleared before apply is called.
            toggleState.enabled = false;
            toggleState.apply();
            break; }
            default:
            ((app.encoder.RecorderTask) payload).dispose(); break;
        }
    }

    /**
     * Always builds a kind-22 task, whose run does nothing.
     */
    public DeferredTask(app.device.RecorderBuilder recorderBuilder, boolean dst) {
        this.kind = 22;
        this.payload = recorderBuilder;
    }
}

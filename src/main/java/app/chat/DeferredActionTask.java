/*
 * A single Runnable that carries out one of eleven deferred UI, camera, audio and codec actions,
 * chosen by kind, using target as the object to act on and value as its int argument. The caller
 * fixes kind in the constructor and must pass a target of the class that branch expects. Each
 * branch casts without checking, so a mismatch throws ClassCastException when run. Kinds 0 through
 * 9 have their own branches, and every other kind falls to the codec input branch. The task keeps
 * no state of its own; every effect lands on the target's fields and methods.
 */
package app.chat;

import android.widget.ScrollView;

import app.audio.AudioBufferStream;
import app.camera.CameraSession;
import app.codec.CodecCallback;
import app.codec.CodecEncoder;
import app.logging.CameraLog;
import app.media.CameraStateListener;
import app.media.DeferrableSurface;
import app.util.PendingTimeout;
import app.video.CameraSource;
import app.video.RecordingSession;
import app.video.UrlBuilder;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.FinanceCandleActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

public final class DeferredActionTask implements Runnable {
    /**
     * Chooses the branch in run; any value outside 0 to 9 takes the default codec branch.
     */
    public final int kind;
    /**
     * Cast in run to the type the chosen kind expects, such as an activity, view, listener, set of
     * camera sessions or codec callback.
     */
    public final Object target;
    /**
     * Its meaning depends on kind: a request token, period index, day offset, scroll offset, state
     * code, buffer size or input buffer index.
     */
    public final int value;

    /**
     * The parameter order (target, value, kind) differs from the field order, so call sites must
     * pass kind last.
     */
    public DeferredActionTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                    CallActivity activity = (CallActivity) target;
                    // Acts only when value still equals requestId, so a timer posted with an
                    // older token does nothing.
                    if (activity.isActive() && value == activity.requestId) {
                        activity.loadCalls();
                    }
                }
                break;
            case 1: {
                    FinanceCandleActivity activity = (FinanceCandleActivity) target;
                    int category = value;
                    HashMap<Integer, FloatPair> cache = activity.quoteCache;
                    // Choosing the period already shown does nothing, so no viewport is saved and
                    // no reload starts.
                    if (category != activity.period) {
                        // The zoom span and scroll offset are saved under the old period key only
                        // when candles are loaded, so leaving an empty chart keeps any viewport
                        // saved earlier.
                        if (!activity.candles.isEmpty()) {
                            cache.put(activity.period, new FloatPair(
                                    activity.chartView.visibleSpan, activity.chartView.scrollOffset));
                        }
                        activity.period = category;
                        // Shows cached candles for the new period at once, or an empty list when
                        // none are cached.
                        activity.candles = (List) activity.candleCache.getOrDefault(
                                category, Collections.emptyList());
                        activity.statusMessage = "";
                        // The button at index i is styled as selected only when i equals the new
                        // period, so the button order has to follow the period numbering.
                        for (int index = 0; index < activity.intervalButtons.length; index++) {
                            activity.styleToggle(activity.intervalButtons[index], activity.period == index);
                        }
                        // Both flags come from the period: period 0 sets the first and periods
                        // below 6 set the second, so period 4 passes false, true and period 7
                        // passes false, false.
                        activity.chartView.setData(activity.candles, activity.period == 0,
                                activity.period < 6, true, activity.getStatusText());
                        // Restores the viewport saved when this period was last left; the span is
                        // set directly and the offset goes through scrollByCandles.
                        FloatPair viewport = cache.get(category);
                        if (viewport != null) {
                            activity.chartView.visibleSpan = viewport.first;
                            activity.chartView.scrollByCandles(viewport.second);
                        }
                        activity.updateFooter();
                        // A fetch starts even when cached candles were just shown.
                        activity.loadCandles();
                    }
                }
                break;
            case 2: {
                    MomentsView view2 = (MomentsView) target;
                    // The new tab is stored before the reload, so loadMoments reads it; scrolling
                    // to 0 shows the new list from its first item.
                    view2.selectedTab = value;
                    view2.loadMoments(true);
                    view2.recycler.scrollToPosition(0);
                }
                break;
            case 3: {
                    EconomicCalendarView calendar3 = (EconomicCalendarView) target;
                    int days = value;
                    // A value of 3 means week mode from today. Any other n selects today plus
                    // n-1 days: 0 gives yesterday, 1 today and 2 tomorrow.
                    calendar3.selectedDate = days == 3 ? calendar3.today : calendar3.today.plusDays(days - 1);
                    calendar3.weekMode = days == 3;
                    // Because expanded copies weekMode, week mode is always expanded and any
                    // single day is collapsed.
                    calendar3.expanded = calendar3.weekMode;
                    calendar3.buildContent();
                }
                break;
            case 4: {
                    VideoPlayer player4 = (VideoPlayer) target;
                    // Hides the controls only if no newer generation began after posting; a task
                    // posted with 3 does nothing once generation is 4.
                    if (value == player4.generation) {
                        player4.setControlsVisible(false);
                    }
                }
                break;
            case 5: {
                    ScrollView hostView5 = (ScrollView) target;
                    int scrollY5 = value;
                    // Scrolls to the absolute vertical offset in value, keeping x at 0.
                    hostView5.scrollTo(0, scrollY5);
                }
                break;
            case 6: {
                    CameraStateListener callback6 = (CameraStateListener) target;
                    callback6.onStateChanged(value);
                }
                break;
            case 7: {
                    @SuppressWarnings("unchecked")
                    LinkedHashSet<CameraSession> surfaces = (LinkedHashSet<CameraSession>) target;
                    int flags = value;
                    // Only a value of 5 has an effect; for any other value the loop visits each
                    // session and does nothing.
                    for (CameraSession surface : surfaces) {
                        if (flags == 5) {
                            // The open check and the closing of every configured surface happen
                            // under the session's lock, so other code that syncs on the same lock
                            // cannot run between them.
                            synchronized (surface.lock) {
                                if (surface.isOpen() && surface.configuredSurfaces != null) {
                                    surface.debugLog("Close DeferrableSurfaces for CameraDevice error.");
                                    for (DeferrableSurface deferrableSurface : surface.configuredSurfaces) {
                                        deferrableSurface.close();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 8: {
                    CameraSource source8 = (CameraSource) target;
                    int state = value;
                    int oldState = source8.streamState;
                    // The new state is stored before the comparison, so a repeat of the same state
                    // only logs.
                    source8.streamState = state;
                    if (oldState != state) {
                        CameraLog.debug("Recorder",
                                "Video source has transitioned to state: "
                                        + UrlBuilder.streamStateName(state));
                        if (state == 3) {
                            // On state 3 with no recorder, any pending stop timeout is cancelled
                            // and cleared before updateIdleState(false) runs.
                            if (source8.recorder == null) {
                                PendingTimeout pendingStop = source8.pendingStop;
                                if (pendingStop != null) {
                                    // The cancelled flag keeps this from running twice: an already
                                    // cancelled timeout is left alone, but pendingStop is still
                                    // cleared below.
                                    if (!pendingStop.cancelled) {
                                        pendingStop.cancelled = true;
                                        ScheduledFuture<?> timer = (ScheduledFuture<?>) pendingStop.future;
                                        if (timer != null) {
                                            // cancel(false) does not interrupt a timer task that
                                            // is already running.
                                            timer.cancel(false);
                                            pendingStop.future = null;
                                        }
                                    }
                                    source8.pendingStop = null;
                                }
                                source8.updateIdleState(false);
                            } else {
                                // When a recorder exists, stopRequested is set and any active
                                // recording is finished with code 4 and a null third argument.
                                source8.stopRequested = true;
                                RecordingSession request = source8.activeRecording;
                                if (request != null) {
                                    source8.finishRecording(request, 4, null);
                                }
                            }
                        } else if (state == 2) {
                            Future<?> retryFuture = source8.retryFuture;
                            // Future.cancel returns false if the retry already finished or was
                            // cancelled, so the encoder is told the source stopped only when this
                            // call stopped the retry.
                            if (retryFuture != null && retryFuture.cancel(false)) {
                                CodecEncoder retryEncoder = source8.sourceRef;
                                if (retryEncoder != null) {
                                    CameraSource.signalSourceStopped(retryEncoder);
                                }
                            }
                        }
                    } else {
                        CameraLog.debug("Recorder",
                                "Video source transitions to the same state: "
                                        + UrlBuilder.streamStateName(state));
                    }
                }
                break;
            case 9: {
                    AudioBufferStream stream9 = (AudioBufferStream) target;
                    int bufferSize = value;
                    int oldSize = stream9.bufferSize;
                    if (oldSize != bufferSize) {
                        // round the new size down to a whole number of frames
                        stream9.bufferSize = bufferSize / stream9.frameSize * stream9.frameSize;
                        CameraLog.debug("BufferedAudioStream",
                                ChatUtils.builderOf(oldSize, "Update buffer size from ", " to ").append(stream9.bufferSize).toString());
                    }
                }
                break;
            default: {
                    // This branch handles an input buffer index from the codec.
                    CodecCallback channel = (CodecCallback) target;
                    int bufferIndex = value;
                    CodecEncoder session = channel.encoder;
                    // After a reset the index is only logged and dropped.
                    if (channel.codecReset) {
                        CameraLog.warn(session.tag, "Receives input frame after codec is reset.");
                    } else {
                        // By state ordinal: 0, 7 and 8 drop the index silently; 1 through 6 queue
                        // it in freeInputIndices and try to dispatch input at once; any other
                        // ordinal throws.
                        switch (ChatUtils.ordinal(session.state)) {
                            case 0:
                            case 7:
                            case 8:
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                session.freeInputIndices.offer(bufferIndex);
                                session.dispatchInput();
                                break;
                            default:
                                throw new IllegalStateException("Unknown state: "
                                        + UrlBuilder.encoderStateName(session.state));
                        }
                    }
                }
                break;
        }
    }
}

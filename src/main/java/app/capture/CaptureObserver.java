/*
 * Routes camera capture callbacks by the integer kind fixed at construction, with ref holding
 * whatever object that kind needs. Kind 0 reacts to a close by posting TaskDispatcher code 0 on
 * the map executor, passing itself as the target. Kind 1 reaches an ObserverSet through a weak
 * reference and fans each frame out to the repeating callbacks of every registered session. Kind 2
 * stores each frame in a SessionHolder's pending results under its lock, then flushes. Any other
 * combination of kind and event is ignored.
 */
package app.capture;

import app.media.CameraStateListener;
import app.media.CaptureFrame;
import app.media.RequestConfig;

import util.WindowUtils;

import app.result.CaptureResultInfo;

import app.callback.CaptureCallbackInfo;
import app.callback.ObserverSet;

import app.camera.SessionEntry;
import app.camera.SessionHolder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

/**
 * Capture callback whose behaviour depends on its kind: it posts a task when notified, forwards
 * frames to the callbacks of registered sessions, or stores them in a session holder.
 */
public final class CaptureObserver extends CameraStateListener {
    public final int kind;
    /**
     * Typed as Object because its content depends on kind: a CaptureSessionRef for kind 0, a
     * WeakReference to an ObserverSet for kind 1, and a SessionHolder for kind 2.
     */
    public final Object ref;

    public CaptureObserver(int kind, Object ref) {
        this.kind = kind;
        this.ref = ref;
    }

    /**
     * Fixes kind to 1 and holds the set only weakly, so this observer does not keep the
     * ObserverSet reachable for garbage collection.
     */
    public CaptureObserver(ObserverSet observerSet) {
        this.kind = 1;
        this.ref = new WeakReference<>(observerSet);
    }

    @Override
    public void onClosed(int i) {
        switch (this.kind) {
            case 0:
                WindowUtils.mapExecutor().execute(new TaskDispatcher(0, this));
                return;
            default:
                return;
        }
    }

    @Override
    public void onFrame(int i, CaptureFrame captureFrame) {
        switch (this.kind) {
            case 1:
                ObserverSet observerSet = (ObserverSet) ((WeakReference) this.ref).get();
                // Once the set has been collected, frames are dropped without error.
                if (observerSet != null) {
                    for (SessionEntry sessionEntry : (HashSet<SessionEntry>) observerSet.sessions) {
                        RequestConfig config = sessionEntry.config;
                        for (CameraStateListener listener : (List<CameraStateListener>) config.repeating.callbacks) {
                            // Each listener receives its own CaptureCallbackInfo, which wraps the
                            // frame with the repeating request's tags and the value -1L.
                            listener.onFrame(i, new CaptureCallbackInfo(captureFrame, config.repeating.tags, -1L));
                        }
                    }
                }
                return;
            case 2:
                SessionHolder sessionHolder = (SessionHolder) this.ref;
                Object obj = sessionHolder.lock;
                synchronized (obj) {
                    // After the holder is closed, frames are discarded instead of stored, and the
                    // check runs under the same lock the holder uses.
                    if (!sessionHolder.closed) {
                        sessionHolder.pending.put(captureFrame.id(), new CaptureResultInfo(captureFrame));
                        sessionHolder.flush();
                    }
                }
                return;
            default:
                return;
        }
    }
}

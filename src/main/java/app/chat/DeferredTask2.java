/*
 * Runnable that does one of two unrelated jobs chosen by mode. Mode 0 applies a group title change
 * to a GroupInfoPage and pushes it to the page's host; any other mode re-queues a camera capture.
 * The flag and payload fields are read differently in each mode.
 */
package app.chat;

import app.camera.CaptureTask;
import app.camera.Camera2CaptureProcessor;
import app.camera.PendingCapture;
import app.media.CameraException;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredTask2 implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final Object payload;

    /**
     * value2 becomes payload and value3 becomes flag, so the argument order differs from the field
     * order.
     */
    public DeferredTask2(int mode, Object value1, Object value2, boolean value3) {
        this.mode = mode;
        this.target = value1;
        this.flag = value3;
        this.payload = value2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                GroupInfoPage value = (GroupInfoPage) target;
                boolean value1 = this.flag;
                String value2 = (String) payload;
                JSONObject value3 = value.conversation;
                try {
                    // With flag set, the group's current title is used; otherwise the passed
                    // string. A JSONException is ignored, leaving the old title in place.
                    value3.put("title", value1 ? value.group.optString("title") : value2);
                } catch (JSONException ignored) {
                }
                // The updated conversation goes to the host before the group is refreshed.
                value.host.accept(value3);
                value.refreshGroup();
                break;
            default:
                CaptureTask value4 = (CaptureTask) target;
                boolean value5 = flag;
                CallbackToFutureAdapter.Completer value6 = (CallbackToFutureAdapter.Completer) payload;
                Camera2CaptureProcessor value7 = value4.processor;
                PendingCapture value8 = value4.pending;
                HashSet value9 = (HashSet) value7.state.pending;
                // The old pending capture leaves the processor's pending set before any
                // replacement is queued.
                value9.remove(value8);
                value4.flag = value5;
                // An active task gets a new PendingCapture with the next timestamp and the same
                // completer; an inactive one fails the completer with a CameraException.
                if (value4.active) {
                    long value10 = value7.nextTimestamp();
                    PendingCapture value11 = new PendingCapture(value4, value10, value6);
                    value4.pending = value11;
                    value7.enqueue(value11);
                    break;
                } else {
                    value6.setException(new CameraException("Camera is not active."));
                    break;
                }
        }
    }
}

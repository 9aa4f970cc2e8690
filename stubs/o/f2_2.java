// Stand-in for CameraX's PendingRecording (camera-video): CameraX is not served by any registry.
// Only the members the code calls.
package o;

import android.content.Context;

import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class f2_2 {
    public final Context context;
    public final r0.b0_2 recorder;
    public final r0.m_2 outputOptions;

    public f2_2(Context context, r0.b0_2 recorder, r0.m_2 outputOptions) {
        this.context = context;
        this.recorder = recorder;
        this.outputOptions = outputOptions;
    }

    /** withAudioEnabled */
    public f2_2 b() {
        return this;
    }

    /** start: the listener hears the start at once, on its executor. */
    public Recording a(Executor listenerExecutor, Consumer listener) {
        Recording recording = new Recording(outputOptions, listenerExecutor, listener);
        listenerExecutor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
        return recording;
    }
}

// Stand-in for CameraX's VideoRecordEvent (camera-video): CameraX is not served by any registry.
// Only the members the code calls.
package androidx.camera.video;

import android.net.Uri;

public abstract class VideoRecordEvent {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;

    /** The recording has started. */
    public static final class Start extends VideoRecordEvent {
    }

    /** The recording has ended and its file is written (unless it failed). */
    public static final class Finalize extends VideoRecordEvent {
        public final Uri outputUri;
        public final int error;

        public Finalize(Uri outputUri, int error) {
            this.outputUri = outputUri;
            this.error = error;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }
    }
}

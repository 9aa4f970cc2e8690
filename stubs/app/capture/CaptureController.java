// Stand-in for CameraX's camera-config controller (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.capture;

import app.media.MediaItem;
import app.session.CameraStateKey;

import java.util.Map;

public final class CaptureController {
    public void applyEntry(MediaItem option, MediaItem value, CameraStateKey key, CameraStateKey other, Map.Entry entry) {
    }
}

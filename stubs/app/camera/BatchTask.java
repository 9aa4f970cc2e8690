// Stand-in for CameraX's batched request flusher (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.camera;

import java.util.ArrayList;
import java.util.List;

public final class BatchTask {
    public final Object lock = new Object();
    public final ArrayList pending = new ArrayList();

    public void flush(List requests) {
    }
}

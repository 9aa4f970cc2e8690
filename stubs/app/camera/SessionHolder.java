// Stand-in for CameraX's MetadataImageReader (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.camera;

import android.util.LongSparseArray;

public final class SessionHolder {
    public final Object lock = new Object();
    public boolean closed;
    /** Capture results by timestamp, waiting for their images. */
    public final LongSparseArray pending = new LongSparseArray();

    /** Matches waiting results with images; the stand-in has no images, so nothing matches. */
    public void flush() {
    }
}

// Stand-in for CameraX's CaptureBundle (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package cameracore;

import java.util.List;

public final class CaptureBundle {
    /** The capture stages. */
    public final List items;

    public CaptureBundle(List items) {
        this.items = items;
    }
}

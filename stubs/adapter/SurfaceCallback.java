// Stand-in for CameraX's surface-result listeners merged into one class by kind (camera-core
// internal): CameraX is not served by any registry. Only the members the code calls.
package adapter;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.core.util.Consumer;

/** Kind 0 releases a surface and its texture once the request is done with them; kind 1 does nothing. */
public final class SurfaceCallback implements Consumer {
    public final Object first;
    public final Object second;
    public final int kind;

    public SurfaceCallback(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        if (kind == 0) {
            ((Surface) first).release();
            ((SurfaceTexture) second).release();
        }
    }
}

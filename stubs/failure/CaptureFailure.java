// Stand-in for CameraX's ImageCapture.OutputFileResults (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package failure;

import android.net.Uri;

public final class CaptureFailure {
    public final Uri savedUri;

    public CaptureFailure(Uri savedUri) {
        this.savedUri = savedUri;
    }

    public Uri getSavedUri() {
        return savedUri;
    }
}

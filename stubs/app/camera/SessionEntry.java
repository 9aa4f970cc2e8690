// Stand-in for CameraX's UseCaseAttachState entry (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.camera;

import app.media.RequestConfig;

public final class SessionEntry {
    public final RequestConfig config;

    public SessionEntry(RequestConfig config) {
        this.config = config;
    }
}

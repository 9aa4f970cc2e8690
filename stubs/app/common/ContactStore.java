// Stand-in for CameraX's request-map applier (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package app.common;

import app.session.CameraStateKey;

import java.util.Map;

public final class ContactStore {
    public void apply(CameraStateKey key, Map.Entry entry) {
    }
}

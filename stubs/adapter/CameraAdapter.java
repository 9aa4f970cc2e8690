// Stand-in for CameraX's CameraUseCaseAdapter (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package adapter;

import cameracore.CaptureSession;

import java.util.ArrayList;
import java.util.Collection;

/** The use cases bound to one camera. */
public final class CameraAdapter {
    public final Object cameraIdentity;
    private final ArrayList useCases = new ArrayList();

    public CameraAdapter(Object cameraIdentity) {
        this.cameraIdentity = cameraIdentity;
    }

    public ArrayList getUseCases() {
        return new ArrayList(useCases);
    }

    public void addUseCases(Collection added) {
        for (Object useCase : added) {
            if (!useCases.contains(useCase)) {
                useCases.add(useCase);
                ((CaptureSession) useCase).camera = cameraIdentity;
            }
        }
    }

    public void removeUseCases(Collection removed) {
        for (Object useCase : removed) {
            if (useCases.remove(useCase)) {
                ((CaptureSession) useCase).camera = null;
                ((CaptureSession) useCase).active = false;
            }
        }
    }

    public void setActive(boolean active) {
        for (Object useCase : useCases) {
            ((CaptureSession) useCase).active = active;
        }
    }
}

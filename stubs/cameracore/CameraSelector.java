// Stand-in for CameraX's CameraSelector (camera-core): CameraX is not served by any registry. Only
// the members the code calls.
package cameracore;

import java.util.LinkedHashSet;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    public final int lensFacing;

    public CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Picks the camera this selector asks for out of the given camera ids. */
    public Object c(LinkedHashSet cameras) {
        String id = lensFacing == LENS_FACING_BACK ? "0" : "1";
        if (!cameras.contains(id)) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        return id;
    }
}

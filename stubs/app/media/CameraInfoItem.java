// Stand-in for CameraX's CameraInfo as the camera-state lookup reads it (camera-core): CameraX is
// not served by any registry. Only the members the code calls.
package app.media;

public interface CameraInfoItem {
    String getCameraId();

    /** The camera-state live data, or null. */
    androidx.lifecycle.LiveData getStateData();
}

// Stand-in for CameraX's camera-state observer registration (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package camerabase;

public interface TouchListener {
    /** The camera whose state is observed. */
    Info getInfo();

    interface Info {
        /** The camera-state live data. */
        androidx.lifecycle.LiveData getState();
    }
}

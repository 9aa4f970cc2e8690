// Stand-in for CameraX's CameraInfoInternal as the observable glue reads it (camera-core internal):
// CameraX is not served by any registry. Only the members the code calls.
package camerabase;

public interface CameraInfoItem {
    Listeners getListeners();

    interface Listeners {
        void removeListener(DialogDismissListener listener);
    }
}

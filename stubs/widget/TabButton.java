// Stand-in for CameraX's ZSL ImageWriter holder (camera-camera2 internal): CameraX is not served by
// any registry. Only the members the code calls.
package widget;

import android.media.ImageWriter;

public final class TabButton {
    public void onImageReleased(ImageWriter imageWriter) {
        imageWriter.close();
    }
}

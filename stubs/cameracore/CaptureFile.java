// Stand-in for CameraX's ImageCapture.OutputFileOptions as the capture pipeline holds it
// (camera-core): CameraX is not served by any registry. Only the members the code calls.
package cameracore;

import java.io.File;

public final class CaptureFile {
    public final File file;

    public CaptureFile(File file) {
        this.file = file;
    }
}

// Stand-in for CameraX's ImageCapture.OutputFileOptions (camera-core): CameraX is not served by any
// registry. Only the members the code calls.
package v;

import java.io.File;

public final class w_2 {
    /** The file to save to. */
    public final File a;

    public w_2(File file) {
        this.a = file;
    }
}

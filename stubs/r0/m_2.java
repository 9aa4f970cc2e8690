// Stand-in for CameraX's FileOutputOptions (camera-video): CameraX is not served by any registry.
// Only the members the code calls.
package r0;

import java.io.File;

public final class m_2 {
    public final File file;
    public final long fileSizeLimit;
    public final long durationLimitMillis;

    public m_2(File file, long fileSizeLimit, long durationLimitMillis) {
        this.file = file;
        this.fileSizeLimit = fileSizeLimit;
        this.durationLimitMillis = durationLimitMillis;
    }
}

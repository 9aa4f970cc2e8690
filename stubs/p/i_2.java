// Stand-in for CameraX's FileOutputOptions.Builder (camera-video): CameraX is not served by any
// registry. Only the members the code calls.
package p;

import java.io.File;

public final class i_2 {
    public Object b;
    /** The options being built. */
    public final Internal c;

    public i_2(File file) {
        this.c = new Internal(file);
    }

    /** build */
    public r0.m_2 c() {
        return new r0.m_2(c.a, c.b, c.c);
    }

    /** The builder's values: the file, the size limit in bytes and the duration limit in ms (0 = none). */
    public static final class Internal {
        public final File a;
        public long b;
        public long c;

        public Internal(File file) {
            this.a = file;
        }
    }
}

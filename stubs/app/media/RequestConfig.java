// Stand-in for CameraX's SessionConfig (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

import java.util.ArrayList;
import java.util.List;

public final class RequestConfig {
    public final Repeating repeating = new Repeating();

    /** The repeating capture config: its callbacks and tags. */
    public static final class Repeating {
        public final List callbacks = new ArrayList();
        public Object tags;
    }
}

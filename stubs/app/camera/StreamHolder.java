// Stand-in for CameraX's stream holder (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.camera;

import java.io.Closeable;

public final class StreamHolder {
    public final AutoCloseableStream stream;

    public StreamHolder(AutoCloseableStream stream) {
        this.stream = stream;
    }

    /** A stream whose close throws nothing. */
    public interface AutoCloseableStream extends Closeable {
        @Override
        void close();
    }
}

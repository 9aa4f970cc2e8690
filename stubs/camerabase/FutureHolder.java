// Stand-in for CameraX's completed-future holder (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package camerabase;

public final class FutureHolder {
    public final Done future;

    public FutureHolder(Object value) {
        this.future = new Done(value);
    }

    /** A future that is already done. */
    public static final class Done {
        public final Object value;

        public Done(Object value) {
            this.value = value;
        }
    }
}

// Stand-in for CameraX's DeviceQuirks (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.quirk;

public final class QuirkRegistry {
    public static final QuirkRegistry deviceQuirks = new QuirkRegistry();

    /** The device's quirk of that class: none. */
    public Object get(Class<?> quirkClass) {
        return null;
    }
}

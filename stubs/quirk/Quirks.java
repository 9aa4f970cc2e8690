// Stand-in for CameraX's DeviceQuirks (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package quirk;

public final class Quirks {
    /** The quirks of this device: none. */
    public static final Quirks registry = new Quirks();

    public Object find(Class<?> quirkClass) {
        return null;
    }
}

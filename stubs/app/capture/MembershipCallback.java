// Stand-in for CameraX's Preview surface-provider dispatch (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.capture;

public final class MembershipCallback {
    public final Object registry;

    public MembershipCallback(Object registry) {
        this.registry = registry;
    }
}

// Stand-in for CameraX's forwarding observer that a bundled MediatorLiveData adds for its source
// (camera-core internal): CameraX is not served by any registry. Only the members the code calls.
package app.capture;

public final class ClickAction2 {
    public final int kind;
    public final Object target;

    public ClickAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}

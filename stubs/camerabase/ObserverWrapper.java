// Stand-in for CameraX's MediatorLiveData source observer (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package camerabase;

public final class ObserverWrapper {
    public final int kind;
    public final Object target;

    public ObserverWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}

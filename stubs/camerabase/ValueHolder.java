// Stand-in for CameraX's LiveDataObservable.Result (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package camerabase;

public final class ValueHolder {
    public final Object data;

    public ValueHolder(Object data) {
        this.data = data;
    }
}

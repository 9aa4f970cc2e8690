// Stand-in for CameraX's LifecycleCameraRepository.Key (camera-lifecycle): CameraX is not served by
// any registry. Only the members the code calls.
package androidx.camera.lifecycle;

import java.util.Objects;

public final class a_2 {
    public final int a;
    public final Object b;

    public a_2(int lifecycleOwnerHash, Object cameraIdentifier) {
        this.a = lifecycleOwnerHash;
        this.b = cameraIdentifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a_2 && ((a_2) other).a == a && Objects.equals(((a_2) other).b, b);
    }

    @Override
    public int hashCode() {
        return a * 31 + Objects.hashCode(b);
    }
}

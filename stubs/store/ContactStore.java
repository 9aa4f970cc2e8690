// Stand-in for CameraX's LiveDataObservable (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package store;

import androidx.lifecycle.MutableLiveData;

public final class ContactStore {
    /** Holds the latest value wrapped in a camerabase.ValueHolder, or null before the first. */
    public final MutableLiveData liveData = new MutableLiveData();
}

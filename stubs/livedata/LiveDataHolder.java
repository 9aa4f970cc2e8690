// Stand-in for CameraX's bundled MediatorLiveData (camera-core internal): CameraX is not served by
// any registry. Only the members the code calls.
package livedata;

import maps.SafeMap;

public class LiveDataHolder {
    public final SafeMap observers = new SafeMap();
    public int activeCount;
}

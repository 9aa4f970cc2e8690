// Stand-in for CameraX's observable registration holder (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package camerabase;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

public final class ChatController {
    public final Object lock = new Object();
    public final HashSet listeners = new HashSet();
    public AtomicReference owner;
    public Object pending;
}

// Stand-in for CameraX's ArrayRingBuffer (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package f3;

import java.util.ArrayDeque;

public class d_2 {
    public final int a;
    public final ArrayDeque b = new ArrayDeque();
    /** The on-remove callback. */
    public final Object e;

    public d_2(int ringBufferCapacity, Object onRemoveCallback) {
        this.a = ringBufferCapacity;
        this.e = onRemoveCallback;
    }

    /** enqueue: the oldest element is dropped once the buffer is full. */
    public void d(Object element) {
        synchronized (b) {
            b.addLast(element);
            while (b.size() > a) {
                Object removed = b.removeFirst();
                if (removed instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) removed).close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}

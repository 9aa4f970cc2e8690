// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

import java.util.concurrent.CountDownLatch;

/** No GL: nothing is rendered. */
public class EglRenderer {
    public interface FrameListener {
    }

    public interface RenderListener {
    }

    // f and b stand in for the library's internal members that the bundled copy of its code
    // (TaskRunnable 26/27) calls; here they only release the waiting latch.
    public static void f(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
        latch.countDown();
    }

    public static void b(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
        latch.countDown();
    }
}

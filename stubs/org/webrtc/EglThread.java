// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

public class EglThread {
    public interface ReleaseMonitor {
        boolean onRelease(EglThread eglThread);
    }

    // b stands in for the library's internal member that the bundled copy of its code (f_2's
    // ReleaseMonitor) calls: there is no GL thread to keep, so it may always be released.
    public static boolean b(EglThread eglThread) {
        return true;
    }
}

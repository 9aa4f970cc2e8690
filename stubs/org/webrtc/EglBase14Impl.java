// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

public class EglBase14Impl {
    public static class EglConnection {
        // b stands in for the library's internal member that the bundled copy of its code
        // (ClassInitTask 12) calls.
        public static void b() {
        }
    }
}

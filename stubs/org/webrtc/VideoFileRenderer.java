// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

/** No file is written. */
public class VideoFileRenderer {
    // d stands in for the library's internal member that the bundled copy of its code
    // (TaskRunnable 28) calls.
    public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
    }
}

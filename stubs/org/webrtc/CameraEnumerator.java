// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

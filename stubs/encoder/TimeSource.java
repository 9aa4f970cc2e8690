// Stand-in for CameraX's TimeProvider (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package encoder;

public interface TimeSource {
    long uptimeUs();

    long realtimeUs();
}

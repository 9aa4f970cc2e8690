// Stand-in for CameraX's Timebase (camera-core): CameraX is not served by any registry. Only the
// members the code calls.
package camera;

public enum Timebase {
    UPTIME,
    REALTIME
}

// Stand-in for CameraX's SessionConfig as the camera control hands it on (camera-core internal):
// CameraX is not served by any registry. Only the members the code calls.
package app.media;

public final class SurfaceSession {
}

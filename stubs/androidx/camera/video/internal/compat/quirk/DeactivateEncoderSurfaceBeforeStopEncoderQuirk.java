// Stand-in for CameraX's DeactivateEncoderSurfaceBeforeStopEncoderQuirk (camera-video internal):
// CameraX is not served by any registry. Only the members the code calls.
package androidx.camera.video.internal.compat.quirk;

public final class DeactivateEncoderSurfaceBeforeStopEncoderQuirk {
}

// Stand-in for CameraX's surface-processor snapshot request (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package camera;

public final class RenderItem {
}

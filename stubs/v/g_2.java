// Stand-in for CameraX's camera info passed to a surface output (camera-core internal): CameraX is
// not served by any registry. Only the members the code calls.
package v;

public final class g_2 {
}

// Stand-in for CameraX's Camera2CameraControlImpl (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package o;

public final class k_2 {
}

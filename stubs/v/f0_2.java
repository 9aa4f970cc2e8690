// Stand-in for CameraX's ImageInfo (camera-core): CameraX is not served by any registry. Only the
// members the code calls.
package v;

public interface f0_2 {
}

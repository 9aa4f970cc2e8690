// Stand-in for CameraX's video MediaSpec (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

public final class MediaInfo {
}

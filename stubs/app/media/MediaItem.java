// Stand-in for CameraX's config option value (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.media;

public final class MediaItem {
}

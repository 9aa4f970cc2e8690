// Stand-in for camera-view's PreviewViewImplementation.OnSurfaceNotInUseListener as
// SurfaceViewImplementation receives it (camera-view internal; the same listener as
// preview.Releasable): CameraX is not served by any registry. Only the members the code calls.
package app.media;

public interface DownloadManager extends preview.Releasable {
}

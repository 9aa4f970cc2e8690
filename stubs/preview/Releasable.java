// Stand-in for camera-view's PreviewViewImplementation.OnSurfaceNotInUseListener (camera-view
// internal): CameraX is not served by any registry. Only the members the code calls.
package preview;

public interface Releasable {
    /** onSurfaceNotInUse */
    void release();
}

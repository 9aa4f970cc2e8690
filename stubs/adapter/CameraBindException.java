// Stand-in for CameraX's CameraUseCaseAdapter.CameraException (camera-core internal): CameraX is
// not served by any registry. Only the members the code calls.
package adapter;

public final class CameraBindException extends Exception {
    public CameraBindException(String message) {
        super(message);
    }
}

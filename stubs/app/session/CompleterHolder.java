// Stand-in for CameraX's completer holder (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.session;

public final class CompleterHolder {
    public Object completer;
}

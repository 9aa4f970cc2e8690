// Stand-in for CameraX's control completer owner (camera-camera2 internal): CameraX is not served
// by any registry. Only the members the code calls.
package app.control;

import app.future.ResultCompleter;

public final class CompleterOwner {
    public ResultCompleter completer;
}

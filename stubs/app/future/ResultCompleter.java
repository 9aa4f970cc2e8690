// Stand-in for CameraX's result completer (camera-core internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.future;

public final class ResultCompleter {
    public boolean done;
    public Object value;

    public void complete(Object value) {
        this.value = value;
        done = true;
    }
}

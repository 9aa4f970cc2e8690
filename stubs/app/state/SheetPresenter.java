// Stand-in for the camera-internal holder that TaskDispatcher code 5 reads (bundled camera
// internal, like app.state.CaptureSessionRef): not served by any registry. Only the members the
// code calls.
package app.state;

public final class SheetPresenter {
    public Target owner;

    public static class Target {
        public int state;

        public void collapse() {
        }
    }
}

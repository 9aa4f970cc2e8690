// Stand-in for the camera-internal holder that TaskDispatcher code 4 reads (bundled camera
// internal, like app.state.CaptureSessionRef): not served by any registry. Only the members the
// code calls.
package app.state;

public final class ScrollPresenter {
    public Target view;

    public static class Target {
        public int state;

        public void scrollToBottom(boolean animate) {
        }
    }
}

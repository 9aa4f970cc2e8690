/*
 * Wraps one of two WebRtcCallSession calls as a Runnable: mode 0 drains the pending candidates,
 * and any other mode delivers the local description.
 */
package app.chat;

public final class DeferredRunner implements Runnable {
    public DeferredRunner(WebRtcCallSession task, int action) {
        this.mode = action;
        this.owner = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> this.owner.drainPendingCandidates();
            default -> this.owner.deliverLocalDescription();
        };
    }

    public final WebRtcCallSession owner;
    public final int mode;
}

/*
 * Calls onStateChanged with a fixed flag pair per mode: 0 gives (false, true), 1 gives (true,
 * false) and any other mode gives (false, false), so (true, true) is never sent.
 */
package app.chat;

public final class ViewToggleTask implements Runnable {
    public final int mode;
    public final ChatStateCallback owner;

    public ViewToggleTask(ChatStateCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.onStateChanged(false, true);
                break;
            case 1:
                owner.onStateChanged(true, false);
                break;
            default:
                owner.onStateChanged(false, false);
                break;
        }
    }
}

/*
 * Runnable that performs one of two actions on a TipPresenter, chosen by kind. Kind 0 releases the
 * overlay. Any other kind requests the conversation list.
 */
package app.chat;

public final class ConversationLoadTask implements Runnable {
    public final int kind;
    public final TipPresenter store;

    public ConversationLoadTask(TipPresenter photoOverlayStore, int kind) {
        this.kind = kind;
        this.store = photoOverlayStore;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.store.releaseOverlay();
                break;
            default:
                TipPresenter presenter = this.store;
                // The request is skipped once the presenter is released or its tag is empty. The
                // generation read here goes into the callback together with code 3.
                if (!presenter.released && !presenter.currentTag.isEmpty()) {
                    int generation = presenter.generation;
                    presenter.helper.get("/chat/conversations", new ResponseDispatcher(presenter, generation, 3));
                }
        }
    }
}

package app.chat.widget;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ContactsPanel;
import app.chat.MomentsView;

/**
 * Scroll listener of the app's lists; kind picks the owner. Kind 1 keeps the contacts letter index
 * below the list header as the header scrolls, kind 2 asks the moments feed for its next page once
 * its end is reached.
 */
public final class ScrollWatcher extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object owner;

    public ScrollWatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        switch (kind) {
            case 1:
                ((ContactsPanel) owner).updateIndexLayout();
                return;
            case 2: {
                MomentsView moments = (MomentsView) owner;
                // Only a downward scroll that reached the bottom asks, and only while the last page
                // said more exist and no load is running.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && moments.hasMore && !moments.loadingMoments) {
                    moments.loadMoments(false);
                }
                return;
            }
        }
    }
}

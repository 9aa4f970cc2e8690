package app.chat.widget;

import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Stand-in for androidx's package-private ConcatAdapterController, named by the bundled copy of
 * ConcatAdapter in MomentsAdapter kind 0. Only the members that code uses; the app itself
 * concatenates adapters with the served androidx ConcatAdapter.
 */
public final class ProfileRefresh {
    public final MomentsAdapter parent;
    public final ArrayList wrappers = new ArrayList();
    public final ArrayList attachedViews = new ArrayList();
    public final IdentityHashMap holderWrappers = new IdentityHashMap();
    public final CallRef viewTypeStorage = new CallRef();
    public final StableIdConfig stableIdConfig = new StableIdConfig();
    /** 1 is NO_STABLE_IDS, ConcatAdapter's default. */
    public int stableIdMode = 1;
    public WrapperPosition reusablePosition = new WrapperPosition();

    public ProfileRefresh(MomentsAdapter parent) {
        this.parent = parent;
        viewTypeStorage.globalTypes = new SparseArray();
    }

    /** Global position to the wrapper holding it and the position inside that wrapper. */
    public WrapperPosition findWrapper(int globalPosition) {
        WrapperPosition result = reusablePosition.inUse ? new WrapperPosition() : reusablePosition;
        result.inUse = true;
        int local = globalPosition;
        for (Object item : wrappers) {
            ActionCallback wrapper = (ActionCallback) item;
            if (wrapper.cachedItemCount > local) {
                result.wrapper = wrapper;
                result.localPosition = local;
                break;
            }
            local -= wrapper.cachedItemCount;
        }
        if (result.wrapper == null) {
            throw new IllegalArgumentException("Cannot find wrapper for " + globalPosition);
        }
        return result;
    }

    /** The item count of every wrapper before the given one. */
    public int offsetOf(ActionCallback wrapper) {
        int offset = 0;
        for (Object item : wrappers) {
            if (item == wrapper) {
                break;
            }
            offset += ((ActionCallback) item).cachedItemCount;
        }
        return offset;
    }

    public ActionCallback wrapperOf(RecyclerView.ViewHolder holder) {
        ActionCallback wrapper = (ActionCallback) holderWrappers.get(holder);
        if (wrapper == null) {
            throw new IllegalStateException("Cannot find wrapper for " + holder + ", seems like it is not bound by this adapter: " + this);
        }
        return wrapper;
    }

    public void updateRestorationPolicy() {
    }

    /** Stand-in for StableIdStorage: the lookup handed to each wrapper. */
    public static final class StableIdConfig {
        public final Object stableIdLookup = new Object();
    }
}

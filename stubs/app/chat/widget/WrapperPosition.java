package app.chat.widget;

/**
 * Stand-in for androidx's package-private ConcatAdapterController.WrapperAndLocalPosition, used by
 * the bundled ConcatAdapter copy in MomentsAdapter kind 0.
 */
public final class WrapperPosition {
    public ActionCallback wrapper;
    public int localPosition = -1;
    public boolean inUse;
}

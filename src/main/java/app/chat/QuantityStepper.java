/*
 * Steps a TradeGameView bet count down or up by one and redraws only when the count actually
 * changed.
 */
package app.chat;

public final class QuantityStepper implements Runnable {
	public final int mode;

	public final TradeGameView target;

	public QuantityStepper(TradeGameView view, int i) {
		this.mode = i;
		this.target = view;
	}

	@Override
	public final void run() {
		TradeGameView that;
		switch (this.mode) {
		case 0:
			that = this.target;
			// The floor is 1, so a decrement at 1 does nothing.
			if (that.betCount > 1) {
				--that.betCount;
				that.refreshView();
			}
			break;
		default:
			that = this.target;
			// keeps count times chip value within 999999999
			int maxUnits = 999999999 / that.chipValues[that.selectedChip];
			// With a chip value of 1000, maxUnits is 999999, so the count stops there.
			if (that.betCount < maxUnits) {
				++that.betCount;
				that.refreshView();
			}
			break;
		}
	}
}

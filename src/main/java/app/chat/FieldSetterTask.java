/*
 * Runnable that stores a string on a MarketPanel and then refreshes it: kind 0 sets category and
 * shows the list, and any other kind sets period and shows the detail view.
 */
package app.chat;

public final class FieldSetterTask implements Runnable {
	public final int kind;
	public final MarketPanel target;
	public final String value;

	public FieldSetterTask(MarketPanel target, String value, int kind) {
		this.kind = kind;
		this.target = target;
		this.value = value;
	}

	@Override public final void run() {
		switch (kind) {
			case 0: {
				String value = this.value;
				MarketPanel panel = target;
				panel.category = value;
				panel.showList();
				break;
			}
			default: {
				String value = this.value;
				MarketPanel panel = target;
				panel.period = value;
				panel.showDetail();
				break;
			}
		}
	}
}

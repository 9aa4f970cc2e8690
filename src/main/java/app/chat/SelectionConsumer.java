/*
 * Applies an index chosen in a TradePanel picker. Type 0 maps it to selectedIndex and switches to
 * tab 4, 1 stores it as the order type, and other types pick a leverage.
 */
package app.chat;

import java.util.function.IntConsumer;

/**
 * 选择 - 消费者
 */
public final class SelectionConsumer implements IntConsumer
{
	public final int type;
	public final TradePanel host;

	public SelectionConsumer(TradePanel chatHost, int type)
	{
		this.type = type;
		host = chatHost;
	}

	@Override
	public final void accept(int index)
	{
		final TradePanel chatHost = host;
		switch (type)
		{
		// 交易
		case 0:
			// Index 0 maps to 2 and any other index to 3; the previous activeTab is kept in
			// maxOrderCount before the switch.
			chatHost.selectedIndex = index == 0 ? 2 : 3;
			chatHost.maxOrderCount = chatHost.activeTab;
			chatHost.activeTab = 4;
			chatHost.rebuild();
			break;

		// 订单类型
		case 1:
			chatHost.orderTypeIndex = index;
			chatHost.prefs.edit().putInt("order_type", index).apply();
			chatHost.refreshKeepingScroll();
			break;

		// 杠杆
		default:
			// The index must lie within leverageOptions. The preference stores the leverage value
			// itself, whereas order_type stores the index.
			chatHost.leverage = chatHost.leverageOptions[index];
			chatHost.prefs.edit().putInt("leverage", chatHost.leverage).apply();
			chatHost.refreshKeepingScroll();
		}
	}
}

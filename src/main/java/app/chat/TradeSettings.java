/*
 * Immutable value record of trade settings, with field-wise equality, a matching hash and a
 * labelled string form.
 */
package app.chat;

import java.util.Objects;

/**
 * 交易设置
 */
public final class TradeSettings
{
	public final String symbol;
	public final String label;
	public final boolean enabled;
	public final int precision;
	public final double minAmount;
	public final double maxAmount;
	public final int step;
	public final double rate;

	public TradeSettings(String symbol, String label, boolean enabled, int precision, double minAmount, double maxAmount, int step, double rate)
	{
		this.symbol = symbol;
		this.label = label;
		this.enabled = enabled;
		this.precision = precision;
		this.minAmount = minAmount;
		this.maxAmount = maxAmount;
		this.step = step;
		this.rate = rate;
	}

	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof TradeSettings)
		{
			TradeSettings other = (TradeSettings)o;
			// All eight fields take part. Numbers are compared with ==, and the two strings with
			// Objects.equals, so two null symbols or labels count as equal.
			if (enabled == other.enabled && precision == other.precision && step == other.step && minAmount == other.minAmount
			    && maxAmount == other.maxAmount && rate == other.rate && Objects.equals(symbol, other.symbol) && Objects.equals(label, other.label))
				return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Hashes the same fields as equals. It starts from enabled, precision and step, folds in
		// the three doubles through ChatUtils.mixHash, then adds symbol and label null-safely.
		int hash = ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(((Boolean.hashCode(enabled) * 31 + precision) * 31 + step) * 31, 31, minAmount), 31, maxAmount), 31, rate);
		int withSymbol = (Objects.hashCode(symbol) + hash) * 31;
		return Objects.hashCode(label) + withSymbol;
	}

	@Override
	public final String toString()
	{
		Object[] values = new Object[8];
		int i = 0;
		values[0] = symbol;
		values[1] = label;
		values[2] = enabled;
		values[3] = precision;
		values[4] = minAmount;
		values[5] = maxAmount;
		values[6] = step;
		values[7] = rate;
		// 记录组件名
		String[] names;
		if ("a;b;c;d;e;f;g;h".length() == 0)
			names = new String[0];
		else
			names = "a;b;c;d;e;f;g;h".split(";");
		// Output lists the values under labels a to h in constructor order, e.g.
		// TradeSettings[a=symbol, b=label, ..., h=rate].
		StringBuilder builder = new StringBuilder();
		builder.append(TradeSettings.class.getSimpleName());
		builder.append("[");
		for (; i < names.length; i++)
		{
			builder.append(names[i]);
			builder.append("=");
			builder.append(values[i]);
			if (i != names.length - 1)
				builder.append(", ");
		}
		return builder.append("]").toString();
	}
}

/*
 * Immutable value record for one market item, with field-wise equals and hashCode and number
 * formatting to its decimal count.
 */
package app.chat;

import java.util.Locale;

/**
 * 市场快照
 */
public final class MarketSnapshot
{
	public final String name;
	public final String code;
	public final String market;
	public final String currency;
	public final String icon;
	public final int rank;
	public final int decimals;

	public MarketSnapshot(String name, String code, String market, String currency, String icon, int rank, int decimals)
	{
		this.name = name;
		this.code = code;
		this.market = market;
		this.currency = currency;
		this.icon = icon;
		this.rank = rank;
		this.decimals = decimals;
	}

	public final String formatValue(double value)
	{
		// Builds the pattern "%,.<decimals>f" and formats with the US locale, so decimals 2 and
		// 1234.5 give "1,234.50".
		return String.format(Locale.US, ChatUtils.concat(new StringBuilder("%,."), decimals, "f"), Double.valueOf(value));
	}

	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof MarketSnapshot)
		{
			MarketSnapshot other = (MarketSnapshot)o;
			// The string fields are compared by calling equals on this object's values, so equals,
			// like hashCode, expects every string field to be non-null.
			if (rank == other.rank && decimals == other.decimals && name.equals(other.name) && code.equals(other.code) && market.equals(other.market)
			    && currency.equals(other.currency) && icon.equals(other.icon))
				return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Folds the fields in the same order equals checks them, multiplying by 31 between steps,
		// so equal snapshots hash alike.
		int hash = (rank * 31 + decimals) * 31;
		hash = (name.hashCode() + hash) * 31;
		hash = (code.hashCode() + hash) * 31;
		hash = (market.hashCode() + hash) * 31;
		hash = (currency.hashCode() + hash) * 31;
		return icon.hashCode() + hash;
	}

	@Override
	public final String toString()
	{
		Object[] values = new Object[7];
		int i = 0;
		values[0] = name;
		values[1] = code;
		values[2] = market;
		values[3] = currency;
		values[4] = icon;
		values[5] = rank;
		values[6] = decimals;
		// 记录组件名
		String[] names;
		if ("a;b;c;d;e;f;g".length() == 0)
			names = new String[0];
		else
			names = "a;b;c;d;e;f;g".split(";");
		// Output lists the values under labels a to g in constructor order, e.g.
		// MarketSnapshot[a=name, b=code, ..., g=decimals].
		StringBuilder builder = new StringBuilder();
		builder.append(MarketSnapshot.class.getSimpleName());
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

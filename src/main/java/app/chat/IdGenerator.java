/*
 * Function whose result depends on kind. Kind 1 returns the first column of a
 * MarketPanel.codeTable row, and kind 4 joins elements 6 and 1 of a string array. Every other
 * kind, including unknown ones, ignores its input and returns a fresh random UUID string.
 */
package app.chat;

import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.UUID;
import java.util.function.Function;

public final class IdGenerator implements Function {
	public final int kind;

	public IdGenerator(int kind) {
		this.kind = kind;
	}

	@Override public final Object apply(Object input) {
		switch (kind) {
			case 0: {
				// The cast still runs, so a non-String input throws ClassCastException even though
				// the value is unused. A null input passes the cast.
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			case 1: {
				Integer value = (Integer) input;
				// The input indexes MarketPanel.codeTable. An out-of-range value throws.
				return MarketPanel.codeTable[value.intValue()][0];
			}
			case 2: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			case 3: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			case 4: {
				// The array needs at least seven elements. Element 6 comes first, so with "x" at
				// index 6 and "y" at index 1 the result is "xy".
				String[] value = (String[]) input;
				return value[6] + value[1];
			}
			case 5: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			case 6: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			case 7: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
			default: {
				String value = (String) input;
				return UUID.randomUUID().toString();
			}
		}
	}
}

package app.chat;

import java.util.function.IntFunction;

/**
 * Maps an int by mode: mode 0 gives a suffixed label, and any other mode gives a String array of
 * that length.
 */
public final class ValueGenerator implements IntFunction {
	public final int mode;

	public ValueGenerator(int i) {
		this.mode = i;
	}

	@Override
	public final Object apply(int value) {
		switch (this.mode) {
		case 0:
			// For example, 3 becomes "3x".
			return value + "x";
		default:
			return new String[value];
		}
	}
}

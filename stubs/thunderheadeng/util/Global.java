/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Global: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.text.ParseException;

import thunderheadeng.units.UnitDouble;

/**
 * General parsing helpers.
 */
public final class Global {

	private Global() {
	}

	/**
	 * Parses a number followed by its unit text (for example "1.19 m/s").
	 *
	 * @throws ParseException when the text is not a number with a known unit
	 */
	public static UnitDouble parseUnitDouble(CharSequence text) throws ParseException {
		throw new UnsupportedOperationException("not written yet");
	}
}

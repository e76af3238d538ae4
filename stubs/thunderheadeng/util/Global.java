/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Global: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * General parsing helpers.
 */
public final class Global {

	/** A number, then the unit text. */
	private static final Pattern s_numberUnit = Pattern
			.compile("\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(.*?)\\s*");

	private Global() {
	}

	/**
	 * Parses a number followed by its unit text (for example "1.19 m/s"); a number alone is
	 * dimensionless.
	 *
	 * @throws ParseException when the text is not a number with a known unit
	 */
	public static UnitDouble parseUnitDouble(CharSequence text) throws ParseException {
		if (text == null) {
			throw new ParseException("no value", 0);
		}
		Matcher m = s_numberUnit.matcher(text);
		if (!m.matches()) {
			throw new ParseException("not a number with a unit: " + text, 0);
		}
		double value = Double.parseDouble(m.group(1));
		try {
			return new UnitDouble(value, Unit.valueOf(m.group(2)));
		} catch (IllegalArgumentException ex) {
			throw new ParseException("unknown unit: " + m.group(2), m.start(2));
		}
	}
}

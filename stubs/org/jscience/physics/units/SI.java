/*
 * Stand-in for the old units library class org.jscience.physics.units.SI: a small working
 * replacement with only the members this project calls, built on the SI units of JScience 4
 * (javax.measure.unit.SI).
 */
package org.jscience.physics.units;

/**
 * SI units.
 */
public final class SI {

	/** The metre. */
	public static final Unit<?> METER = new Unit<Object>(javax.measure.unit.SI.METER);
	/** The second. */
	public static final Unit<?> SECOND = new Unit<Object>(javax.measure.unit.SI.SECOND);
	/** The radian. */
	public static final Unit<?> RADIAN = new Unit<Object>(javax.measure.unit.SI.RADIAN);

	private SI() {
	}

	/**
	 * The unit times 1/100 (15 cm converts to 0.15 m).
	 */
	public static <Q> Unit<Q> CENTI(Unit<Q> unit) {
		return new Unit<Q>(unit.getUnit().divide(100));
	}
}
